package com.telretor.battery.app.driver

/**
 * Each field is null when missing or blank in the session.
 */
data class DriverSessionIdentity(
    val userId: String?,
    val vehicleId: String?,
    val plateNo: String?
)
