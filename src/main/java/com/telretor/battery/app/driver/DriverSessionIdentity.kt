/*
 * Turns a driver session JSON object into user, vehicle and plate values, returning all three as
 * null unless some credential key holds a non-blank string.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject

data class DriverSessionIdentity(
    val userId: String?,
    val vehicleId: String?,
    val plateNo: String?
)

fun hasDriverSessionCredential(session: JSONObject): Boolean =
    listOf("userId", "token", "accessToken", "sessionToken", "authToken")
        .any { session.firstNonBlankString(it) != null }

fun driverSessionIdentity(session: JSONObject): DriverSessionIdentity {
    if (!hasDriverSessionCredential(session)) {
        return DriverSessionIdentity(null, null, null)
    }
    val userId = session.firstNonBlankString("userId")
    // Tries the top-level vehicleId, then id or vehicleId inside a nested vehicle object, and
    // finally vehicle itself only when it is not an object, so an object is never read as an id
    // string.
    val vehicleId = session.firstNonBlankString("vehicleId")
        ?: session.optJSONObject("vehicle")?.firstNonBlankString("id", "vehicleId")
        ?: session.takeIf { it.optJSONObject("vehicle") == null }?.firstNonBlankString("vehicle")
    val plateNo = session.firstNonBlankString("plateNo")
        ?: session.optJSONObject("vehicle")?.firstNonBlankString("plateNo", "plate")
    return DriverSessionIdentity(userId = userId, vehicleId = vehicleId, plateNo = plateNo)
}

private fun JSONObject.firstNonBlankString(vararg names: String): String? {
    for (name in names) {
        if (has(name) && !isNull(name)) {
            // Trimming makes whitespace-only values count as absent, so the next name is tried.
            val value = optString(name, "").trim()
            if (value.isNotEmpty()) return value
        }
    }
    return null
}
