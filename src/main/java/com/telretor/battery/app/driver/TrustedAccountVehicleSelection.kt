/*
 * Carries the id and plate number of one chosen vehicle.
 */
package com.telretor.battery.app.driver

data class TrustedAccountVehicleSelection(
    val vehicleId: String,
    val plateNo: String,
)
