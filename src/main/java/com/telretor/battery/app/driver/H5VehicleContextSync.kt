/*
 * Decodes a JavaScript result as one JSON value and accepts only a string or number as the vehicle
 * id.
 */
package com.telretor.battery.app.driver

import org.json.JSONTokener

internal object H5VehicleContextSync {
    private const val MAX_VEHICLE_ID_LENGTH = 256

    fun currentVehicleIdFromJavascriptResult(rawResult: String?): String? {
        val decoded = runCatching { JSONTokener(rawResult.orEmpty()).nextValue() }.getOrNull()
        return normalizedVehicleId(decoded)
    }

    fun normalizedVehicleId(value: Any?): String? {
        val normalized =
            when (value) {
                is String -> value.trim()
                is Number -> value.toString()
                else -> return null
            }
        // Blank values and values over 256 characters give null. A number keeps its toString form,
        // so 12 becomes "12".
        return normalized.takeIf { it.isNotEmpty() && it.length <= MAX_VEHICLE_ID_LENGTH }
    }
}
