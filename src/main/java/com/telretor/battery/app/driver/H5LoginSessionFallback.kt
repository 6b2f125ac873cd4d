/*
 * Turns the H5 page's stored driver_user JSON and an optional cookie token into one native session
 * object. The driver_user object and any nested data, user, profile, driver or driverUser objects
 * form an ordered list of sources. Each output field takes the first matching value from that
 * list. The cookie and JavaScript helpers extract the raw inputs that h5LoginSessionFallback
 * consumes.
 */
package com.telretor.battery.app.driver

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// Builds a native session object from the H5 "driver_user" local storage value, falling back to the cookie token.
internal fun h5LoginSessionFallback(
    driverUserRaw: String?,
    tokenValue: String?,
): JSONObject {
    // A null, unparsable or non-object driver_user leaves the source list empty, so only the
    // cookie token and the source marker can appear.
    val driverUser = parseH5DriverUser(driverUserRaw)
    val sources = mutableListOf<JSONObject>()
    driverUser?.let { sources.add(it) }
    if (driverUser != null) {
        // The top-level object is added first, so its fields win over the same names in these
        // nested objects.
        listOf("data", "user", "profile", "driver", "driverUser").forEach { key ->
            driverUser.optJSONObject(key)?.let { sources.add(it) }
        }
    }

    val out = JSONObject()
    firstNonBlankString(
        sources,
        "userId",
        "user_id",
        "uid",
        "id",
        "sub",
        "accountId",
        "account_id",
    )?.let { out.put("userId", it) }

    // put returns the object and is never null, so the nested vehicle.id lookup runs only when no
    // flat vehicleId or vehicle_id is found.
    firstNonBlankString(sources, "vehicleId", "vehicle_id")?.let { out.put("vehicleId", it) }
        ?: firstObjectString(sources, "vehicle", "id")?.let { out.put("vehicleId", it) }
    firstNonBlankString(sources, "plateNo", "plate_no", "plate")?.let { out.put("plateNo", it) }
    val vehicles = collectVehicleWhitelist(sources)
    if (vehicles.length() > 0) {
        out.put("vehicles", vehicles)
        // A plate is inferred only as a last resort, for example vehicleId "42" matched to the
        // whitelist entry {"vehicleId":"42","plateNo":"A1"} gives "A1".
        if (!out.has("plateNo")) {
            out.optString("vehicleId", "")
                .takeIf { it.isNotBlank() }
                ?.let { plateForVehicle(vehicles, it) }
                ?.let { out.put("plateNo", it) }
        }
    }

    // A token stored in driver_user takes priority over the cookie value.
    val token = firstNonBlankString(sources, "token", "accessToken", "sessionToken", "authToken")
        ?: tokenValue?.trim()?.takeIf { it.isNotEmpty() }
    token?.let { out.put("token", it) }

    // The value is the first of these names found, and the output key is the name it was found
    // under in that source.
    val expirySource = sources.filter { firstValue(listOf(it), "expiresAtMs", "expiresAt", "expiresIn") != null }.take(1)
    // If no source holds any expiry name, expirySource is empty and no expiry key is written.
    val expiry = firstValue(expirySource, "expiresAtMs", "expiresAt", "expiresIn")
    expiry?.let {
        when {
            firstValue(expirySource, "expiresAtMs") != null -> out.put("expiresAtMs", it)
            firstValue(expirySource, "expiresAt") != null -> out.put("expiresAt", it)
            else -> out.put("expiresIn", it)
        }
    }
    out.put("source", "h5LocalStorageFallback")
    return out
}

/**
 * Expects a result encoded as a JSON string whose content is itself a JSON object. It returns that
 * object's driverUser field, and a non-string field comes back as its text form.
 */
internal fun driverUserFromJavascriptResult(result: String?): String? {
    val decoded = runCatching { JSONTokener(result.orEmpty()).nextValue() }
        .getOrNull() as? String
        ?: return null
    return runCatching { JSONObject(decoded).optString("driverUser", "") }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
}

/**
 * Only a cookie part starting exactly with "TokenValue=" is used, and the match is case-sensitive.
 */
internal fun tokenValueFromCookieHeader(cookieHeader: String?): String? {
    val cookie = cookieHeader
        ?.split(';')
        ?.asSequence()
        ?.map { it.trim() }
        ?.firstOrNull { it.startsWith("TokenValue=") }
        ?: return null
    // Only the first '=' separates the name, so "TokenValue=ab%3D=" keeps its trailing "=" and
    // decodes to "ab==".
    val raw = cookie.substringAfter('=', "")
    if (raw.isBlank()) return null
    return URLDecoder.decode(raw, StandardCharsets.UTF_8)
}

// Accepts either a JSON object or a JSON string that itself contains a JSON object.
private fun parseH5DriverUser(raw: String?): JSONObject? {
    // A double-encoded value such as "\"{...}\"" decodes to a String and is parsed a second time.
    // Arrays, numbers and bad input give null.
    val value = runCatching { JSONTokener(raw?.trim().orEmpty()).nextValue() }.getOrNull()
    return when (value) {
        is JSONObject -> value
        is String -> runCatching { JSONObject(value) }.getOrNull()
        else -> null
    }
}

/**
 * Objects are the outer loop, so an earlier object wins even with a lower-priority name. Numbers
 * are returned through toString, so 7 becomes "7".
 */
private fun firstNonBlankString(
    objects: List<JSONObject>,
    vararg names: String,
): String? {
    for (obj in objects) {
        for (name in names) {
            val value = obj.opt(name)
            if (value is String && value.trim().isNotEmpty()) return value.trim()
            if (value is Number) return value.toString()
        }
    }
    return null
}

/**
 * Reads one field of a named child object, using the same string and number rules as
 * firstNonBlankString.
 */
private fun firstObjectString(
    objects: List<JSONObject>,
    objectName: String,
    fieldName: String,
): String? {
    for (obj in objects) {
        val nested = obj.optJSONObject(objectName) ?: continue
        val value = nested.opt(fieldName) ?: continue
        if (value is String && value.trim().isNotEmpty()) return value.trim()
        if (value is Number) return value.toString()
    }
    return null
}

private fun firstValue(
    objects: List<JSONObject>,
    vararg names: String,
): Any? {
    for (obj in objects) {
        for (name in names) {
            val value = obj.opt(name)
            // JSONObject.NULL counts as absent, so an explicit JSON null falls through to later
            // names.
            if (value != null && value != JSONObject.NULL) return value
        }
    }
    return null
}

// Collects vehicles from all known list keys, de-duplicated by normalized plate number.
private fun collectVehicleWhitelist(objects: List<JSONObject>): JSONArray {
    val out = JSONArray()
    val seenPlates = linkedSetOf<String>()
    // Every key in every source is scanned, so lists from top-level and nested objects merge in
    // source order.
    val listKeys = listOf("vehicles", "vehicleList", "vehicle_list", "userVehicles", "userVehicleList")
    for (obj in objects) {
        for (key in listKeys) {
            val array = obj.optJSONArray(key) ?: continue
            for (index in 0 until array.length()) {
                val value = array.opt(index)
                val plateNo = when (value) {
                    is JSONObject -> firstNonBlankString(
                        value,
                        "plateNo",
                        "plate_no",
                        "plate",
                        "licensePlate",
                        "license_plate",
                        "vehicleNo",
                        "vehicle_no",
                    )
                    is String -> value.trim().takeIf { it.isNotEmpty() }
                    else -> null
                } ?: continue
                // "ab 12" and "AB12" collide; only spaces are removed, and the first spelling seen
                // is stored.
                val normalizedPlate = plateNo.uppercase(Locale.ROOT).replace(" ", "")
                if (!seenPlates.add(normalizedPlate)) continue
                val vehicle = JSONObject().put("plateNo", plateNo)
                // Plain string entries yield a plate without a vehicleId.
                if (value is JSONObject) {
                    firstNonBlankString(value, "vehicleId", "vehicle_id", "id")
                        ?.let { vehicle.put("vehicleId", it) }
                }
                out.put(vehicle)
            }
        }
    }
    return out
}

/**
 * Single-object form with the same trimming and number rules.
 */
private fun firstNonBlankString(obj: JSONObject, vararg names: String): String? {
    for (name in names) {
        val value = obj.opt(name)
        if (value is String && value.trim().isNotEmpty()) return value.trim()
        if (value is Number) return value.toString()
    }
    return null
}

/**
 * Stops at the first entry whose vehicleId matches exactly; a blank plate there returns null.
 */
private fun plateForVehicle(array: JSONArray, expectedVehicleId: String): String? {
    for (index in 0 until array.length()) {
        val value = array.optJSONObject(index) ?: continue
        if (value.optString("vehicleId", "") == expectedVehicleId) {
            return value.optString("plateNo", "").takeIf { it.isNotBlank() }
        }
    }
    return null
}
