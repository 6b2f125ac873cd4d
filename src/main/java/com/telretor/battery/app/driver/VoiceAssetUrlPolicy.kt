/*
 * Validates voice-model download URLs. Each check first parses the string and requires an absolute
 * https URL with a non-blank host, no user info and no fragment. The manifest and file checks then
 * narrow the path: manifests must sit at fixed locations, and files must be under
 * /driver-models/voice/ on the manifest's origin. The public checks turn malformed input into
 * false, while requireAllowed throws IllegalArgumentException.
 */
package com.telretor.battery.app.driver

import java.net.URL
import java.net.URLDecoder
import java.util.Locale

object VoiceAssetUrlPolicy {
    /**
     * The release segment admits only letters, digits and hyphens, so rel-2a-b passes but a name
     * containing a dot or slash does not.
     */
    private val RELEASE_MANIFEST_PATH =
        Regex("^/driver-models/releases/rel-[A-Za-z0-9-]+/voice-model-manifest\\.json$")

    fun isAllowed(value: String): Boolean {
        // URL() throws on unparseable text or an unknown protocol, and runCatching turns that into
        // false.
        val url = runCatching { URL(value) }.getOrNull() ?: return false
        if (url.host.isBlank() || url.userInfo != null || url.ref != null) return false
        return url.protocol.lowercase(Locale.ROOT) == "https"
    }

    fun requireAllowed(value: String): URL {
        require(isAllowed(value)) {
            "Voice models require HTTPS (debug may use http://203.0.113.10:5174 only)"
        }
        return URL(value)
    }

    fun isConfigMirrorManifest(value: String): Boolean {
        val url = runCatching { requireAllowed(value) }.getOrNull() ?: return false
        return url.path == "/driver-models/voice-model-manifest.json" || RELEASE_MANIFEST_PATH.matches(url.path)
    }

    fun isConfigMirrorFile(manifestUrl: String, fileUrl: String): Boolean {
        val manifest = runCatching { requireAllowed(manifestUrl) }.getOrNull() ?: return false
        val file = runCatching { requireAllowed(fileUrl) }.getOrNull() ?: return false
        // Malformed percent escapes make decode throw, which fails the check; decode also turns +
        // into a space before the segment checks run.
        val decodedPath = runCatching {
            URLDecoder.decode(file.path, Charsets.UTF_8.name())
        }.getOrNull() ?: return false
        // Reject traversal segments and backslashes in the decoded path
        val segments = decodedPath.split('/')
        return isSameOrigin(manifest, file) &&
            file.path.startsWith("/driver-models/voice/") &&
            !decodedPath.contains('\\') &&
            segments.none { it == "." || it == ".." }
    }

    fun isSameOrigin(firstUrl: String, secondUrl: String): Boolean {
        val first = runCatching { requireAllowed(firstUrl) }.getOrNull() ?: return false
        val second = runCatching { requireAllowed(secondUrl) }.getOrNull() ?: return false
        return isSameOrigin(first, second)
    }

    private fun isSameOrigin(first: URL, second: URL): Boolean =
        first.protocol.equals(second.protocol, ignoreCase = true) &&
            first.host.equals(second.host, ignoreCase = true) &&
            effectivePort(first) == effectivePort(second)

    private fun effectivePort(url: URL): Int =
        if (url.port >= 0) url.port else if (url.protocol.equals("https", ignoreCase = true)) 443 else 80
}
