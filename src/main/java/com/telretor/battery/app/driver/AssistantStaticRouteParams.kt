/*
 * Filters a route parameter map and drops, without error, every entry that fails a check. An entry
 * stays only if its key fits the allowed pattern, its key is not on the block list after
 * normalization, and its value is a string of at most 500 characters, a boolean, or a finite
 * number.
 */
package com.telretor.battery.app.driver

import java.util.Locale

internal object AssistantStaticRouteParams {
    fun sanitize(params: Map<String, Any?>): Map<String, Any> = params.mapNotNull { (rawKey, rawValue) ->
        val key = rawKey.takeIf { it.matches(configuredKeyPattern) } ?: return@mapNotNull null
        // Normalization lowercases the key and strips non-alphanumerics, so both "Access_Token"
        // and "access-token" become "accesstoken" and are blocked.
        if (normalizeKey(key) in blockedKeys) return@mapNotNull null
        // Nulls, other types, strings longer than 500 characters, and infinite or NaN numbers map
        // to null and are skipped.
        val safeValue = when (rawValue) {
            is String -> rawValue.takeIf { it.length <= 500 }
            is Boolean -> rawValue
            is Number -> rawValue.takeIf { number ->
                val scalar = number.toDouble()
                !scalar.isInfinite() && !scalar.isNaN()
            }

            else -> null
        } ?: return@mapNotNull null
        key to safeValue
    }.toMap()

    private fun normalizeKey(value: String) = value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

    /**
     * Keys must start with a letter and are at most 64 characters long, using letters, digits,
     * underscores or hyphens.
     */
    private val configuredKeyPattern = Regex("^[A-Za-z][A-Za-z0-9_-]{0,63}$")
    private val blockedKeys = setOf(
        "token", "accesstoken", "refreshtoken", "sessiontoken", "sessionid",
        "authtoken", "authorization", "apikey", "secret", "cookie", "password",
        "userid", "uid", "accountid", "driverid", "deviceid", "subject", "sub",
        "username", "email", "phone", "phonenumber", "plateno", "vin", "vehicle",
        "vehicleid", "requestid", "target", "routeid", "route", "routefile",
        "fallbackrouteid", "url", "uri", "href", "weburl", "externalurl",
        "redirect", "redirecturl", "deeplink", "deepurl", "action", "actiontype",
        "params",
    )
}
