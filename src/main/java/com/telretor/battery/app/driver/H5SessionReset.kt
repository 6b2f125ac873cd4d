/*
 * Builds a small HTML page that removes driver_user from local storage and then replaces the
 * location with the destination URL. The page's base URL keeps the destination's scheme, host and
 * port, so the script runs in the storage origin that must be cleared. A destination that fails to
 * parse, is not http or https, or has no host gives null.
 */
package com.telretor.battery.app.driver

import java.net.URI
import java.util.Locale
import org.json.JSONObject

internal const val h5SessionResetPath = "/.well-known/anxing-native-session-reset/"

internal fun h5SessionResetPage(destinationUrl: String): H5SessionResetPage? {
    val destination = runCatching { URI(destinationUrl) }.getOrNull() ?: return null
    val scheme = destination.scheme?.lowercase(Locale.ROOT)?.takeIf { it == "http" || it == "https" }
        ?: return null
    val host = destination.host?.takeIf { it.isNotBlank() } ?: return null
    val baseUrl = runCatching {
        URI(
            scheme,
            null,
            host,
            destination.port,
            h5SessionResetPath,
            null,
            null,
        ).toString()
    }.getOrNull() ?: return null
    // Escape characters that could close the script element or break the JavaScript string literal.
    val literalDestinationUrl = JSONObject.quote(destinationUrl)
        .replace("<", "\\u003c")
        .replace(">", "\\u003e")
        .replace("&", "\\u0026")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")
    // The removal sits in a try block so the redirect still runs if storage access throws.
    // location.replace keeps the reset page out of history.
    val html = """
        <!doctype html>
        <html>
          <head>
            <meta charset="utf-8">
            <meta name="referrer" content="no-referrer">
            <meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'unsafe-inline'">
          </head>
          <body>
            <script>
              (function resetH5Session() {
                try { window.localStorage.removeItem("driver_user"); } catch (_) {}
                window.location.replace($literalDestinationUrl);
              }());
            </script>
          </body>
        </html>
    """.trimIndent()
    return H5SessionResetPage(baseUrl = baseUrl, html = html)
}

/**
 * TokenValue is the cookie that tokenValueFromCookieHeader reads.
 */
internal val webSessionCookieNames = listOf(
    "driver_user_id",
    "driver_vehicle_id",
    "driver_plate_no",
    "driver_token",
    "TokenValue",
)
