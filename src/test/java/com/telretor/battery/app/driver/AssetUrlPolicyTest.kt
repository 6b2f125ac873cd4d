/*
 * Tests the URL rules for fetching edge and voice model assets from a config mirror.
 * ConfigMirrorServer serves files from a temporary folder and answers paths listed in its
 * redirects map. EdgeAssetHttp.openGet is checked for how it follows those redirects, and
 * EdgeAssetUrlPolicy and VoiceAssetUrlPolicy are checked for which file and manifest URLs they
 * accept relative to a manifest URL.
 */
package com.telretor.battery.app.driver

import com.telretor.battery.app.driver.stubs.ConfigMirrorServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssetUrlPolicyTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun edgeRedirectsFollowAllowedHopsUpToFive() {
        // The file written at models/m/v/a.bin under the mirror root is served at
        // /driver-models/models/m/v/a.bin.
        File(folder.root, "models/m/v/a.bin").apply { parentFile!!.mkdirs(); writeText("abc") }
        ConfigMirrorServer(folder.root).use { mirror ->
            val file = mirror.url("/driver-models/models/m/v/a.bin")
            (1..6).forEach { mirror.redirects["/hop/$it"] = if (it < 6) "/hop/${it + 1}" else file }
            // This redirect leads from https down to http.
            mirror.redirects["/plain"] = file.replace("https:", "http:")
            val connection = EdgeAssetHttp.openGet(mirror.url("/hop/2"), 5_000, 5_000)
            // The returned connection points at the final file, not at the first hop.
            assertEquals(file, connection.url.toString())
            assertEquals("abc", connection.inputStream.reader().readText())
            // Six redirects is one more than the limit, so the call throws IllegalStateException.
            assertThrows(IllegalStateException::class.java) { EdgeAssetHttp.openGet(mirror.url("/hop/1"), 5_000, 5_000) }
            // A redirect to plain http throws IllegalArgumentException.
            assertThrows(IllegalArgumentException::class.java) { EdgeAssetHttp.openGet(mirror.url("/plain"), 5_000, 5_000) }
        }
    }

    @Test
    fun edgePolicyAllowsHttpsFilesOfTheManifestMirror() {
        val manifest = "https://mirror.test/driver-models/edge-model-manifest.json"
        // The host is compared case-insensitively, an explicit port 443 counts as the default
        // port, and a query string is allowed.
        assertTrue(EdgeAssetUrlPolicy.isConfigMirrorFile(manifest, "https://MIRROR.test:443/driver-models/models/a?x=1"))
        // Rejected, in order: plain http, user info in the URL, another port, another host, and a
        // path outside models/.
        listOf(
            "http://mirror.test/driver-models/models/a",
            "https://u:p@mirror.test/driver-models/models/a",
            "https://mirror.test:8443/driver-models/models/a",
            "https://cdn.test/driver-models/models/a",
            "https://mirror.test/driver-models/voice/a",
        ).forEach { assertFalse(it, EdgeAssetUrlPolicy.isConfigMirrorFile(manifest, it)) }
    }

    @Test
    fun voicePolicyAllowsConfigManifestsAndCleanMirrorPaths() {
        val manifest = "https://mirror.test/driver-models/voice-model-manifest.json"
        assertTrue(VoiceAssetUrlPolicy.isConfigMirrorManifest(manifest))
        // A manifest in a release subfolder under driver-models is still accepted.
        assertTrue(VoiceAssetUrlPolicy.isConfigMirrorManifest("https://mirror.test/driver-models/releases/rel-2026-01/voice-model-manifest.json"))
        // Rejected: a fragment, plain http, and a file name other than voice-model-manifest.json.
        listOf("$manifest#top", manifest.replace("https:", "http:"), "https://mirror.test/driver-models/voice.json")
            .forEach { assertFalse(it, VoiceAssetUrlPolicy.isConfigMirrorManifest(it)) }
        assertTrue(VoiceAssetUrlPolicy.isConfigMirrorFile(manifest, "https://mirror.test/driver-models/voice/m/model.onnx"))
        // Rejected: percent-encoded dot segments, an encoded backslash, a nonstandard port, and
        // the edge models/ folder.
        listOf(
            "https://mirror.test/driver-models/voice/%2e%2e/secret",
            "https://mirror.test/driver-models/voice/a%5Cb",
            "https://mirror.test:444/driver-models/voice/m",
            "https://mirror.test/driver-models/models/m",
        ).forEach { assertFalse(it, VoiceAssetUrlPolicy.isConfigMirrorFile(manifest, it)) }
    }
}
