package com.telretor.battery.app.driver

/**
 * Matches a scheme followed by whitespace and a non-space character. "Basic abc" matches; "abc"
 * does not.
 */
private val authorizationSchemePattern = Regex("""^[A-Za-z][A-Za-z0-9+.-]*\s+\S""")

/**
 * Normalises a credential for places that expect a complete Authorization header.
 * Existing schemes are preserved, while bare tokens are sent as bearer credentials.
 */
internal fun authorizationHeaderValue(token: String?): String? {
    val value = token?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (authorizationSchemePattern.containsMatchIn(value)) return value
    // A bare token such as "abc" becomes "Bearer abc".
    return "Bearer $value"
}

/**
 * Returns the token half for an H5 Cookie, dropping a leading Bearer scheme
 * when one is present.
 */
internal fun h5TokenCookieValue(token: String?): String? {
    val normalised = token?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // "bearer  xyz" gives "xyz", "Token xyz" is returned unchanged, and "Bearer" alone is returned
    // as is.
    val schemeAndToken = normalised.split(Regex("""\s+"""), limit = 2)
    if (schemeAndToken.size == 2 && schemeAndToken[0].equals("Bearer", ignoreCase = true)) {
        return schemeAndToken[1].trim().takeIf { it.isNotEmpty() }
    }
    return normalised
}
