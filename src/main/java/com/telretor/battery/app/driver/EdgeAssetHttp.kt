/*
 * Performs a GET that handles redirects by hand. Each hop opens a fresh connection with automatic
 * redirects off. A 301, 302, 303, 307 or 308 response has its Location resolved against the
 * current URL and rechecked by the URL policy before the next hop. The first response that is not
 * a redirect is returned still open, for the caller to read and disconnect.
 */
package com.telretor.battery.app.driver

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens GET for edge assets, following redirects only to URLs allowed by [EdgeAssetUrlPolicy].
 */
object EdgeAssetHttp {
    private const val MAX_REDIRECTS = 5
    private val redirectStatuses = setOf(HttpURLConnection.HTTP_MOVED_PERM,
        HttpURLConnection.HTTP_MOVED_TEMP,
        HttpURLConnection.HTTP_SEE_OTHER,
        307,
        308)

    @Throws(IOException::class)
    fun openGet(
        value: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        headers: Map<String, String> = emptyMap()
    ): HttpURLConnection {
        var current = EdgeAssetUrlPolicy.requireAllowed(value)
        // Six requests in total: the first one plus up to five redirects. If the sixth response is
        // still a redirect, the loop ends and the method throws.
        repeat(MAX_REDIRECTS + 1) {
            val connection = (current.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                instanceFollowRedirects = false
                // Requests an unencoded body; caller headers are applied afterwards and can still
                // override this.
                setRequestProperty("Accept-Encoding", "identity")
                for ((key, headerValue) in headers) {
                    setRequestProperty(key, headerValue)
                }
            }
            val code = connection.responseCode
            if (code !in redirectStatuses) {
                return connection
            }
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            if (location.isNullOrBlank()) {
                throw IllegalArgumentException("Edge asset redirect has no Location")
            }
            val next = URL(current, location)
            current = EdgeAssetUrlPolicy.requireAllowed(next.toString())
        }
        throw IllegalStateException("Edge asset redirect limit exceeded")
    }
}
