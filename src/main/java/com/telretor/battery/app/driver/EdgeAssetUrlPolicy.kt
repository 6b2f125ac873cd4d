/*
 * Gates edge asset URLs so that only parseable HTTPS URLs with a host and no user info pass.
 * requireAllowed turns that check into an exception, which EdgeAssetHttp relies on for every hop.
 */
package com.telretor.battery.app.driver

import java.net.MalformedURLException
import java.net.URL

object EdgeAssetUrlPolicy {
    fun isAllowed(value: String): Boolean {
        val url = runCatching { URL(value) }.getOrNull() ?: return false
        // Rejects URLs without a host and any URL with embedded credentials such as user:pass@.
        if (url.host.isNullOrBlank() || url.userInfo != null) {
            return false
        }
        return url.protocol.lowercase() == "https"
    }

    @Throws(MalformedURLException::class)
    fun requireAllowed(value: String): URL {
        require(isAllowed(value)) { "Edge assets require HTTPS (debug may use http://10.39.65.70:5174 only)" }
        return URL(value)
    }

    /** 配置地址与文件同域，且文件位于 /driver-models/models/ 下。 */
    fun isConfigMirrorFile(manifestUrl: String, fileUrl: String): Boolean {
        val manifest = runCatching { requireAllowed(manifestUrl) }.getOrNull() ?: return false
        val file = runCatching { requireAllowed(fileUrl) }.getOrNull() ?: return false
        if (!manifest.protocol.equals(file.protocol, ignoreCase = true)) {
            return false
        }
        if (!manifest.host.equals(file.host, ignoreCase = true)) {
            return false
        }
        val manifestPort = effectivePort(manifest)
        val filePort = effectivePort(file)
        if (manifestPort != filePort) {
            return false
        }
        return file.path.startsWith("/driver-models/models/")
    }

    /**
     * URL.port is -1 when no port is given, so the scheme's default port is substituted.
     */
    private fun effectivePort(url: URL): Int = when {
        url.port >= 0 -> url.port
        url.protocol.equals("https", ignoreCase = true) -> 443
        else -> 80
    }
}
