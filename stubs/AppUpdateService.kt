// Stand-in for the app update service: it holds the published release (an APK with the version code,
// name and update log it was published with), answers the metadata request (which must name the
// caller's current_version_code) and serves the APK with an ETag (its SHA-256) and the time it was
// published as Last-Modified, for HEAD and GET. Serve it with MockWebServer: dispatcher = AppUpdateService().
package com.telretor.battery.app.driver.stubs

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okio.Buffer
import org.json.JSONObject

class AppUpdateService : Dispatcher() {
    private class Release(val apk: ByteArray, val versionCode: Long, val versionName: String, val updateLog: String, val apkUrl: String?) {
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) } + "\""
        val lastModified: String = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atOffset(ZoneOffset.UTC))
    }

    @Volatile private var release: Release? = null

    /** Publishes a release; [apkUrl] names where it is hosted when that is not this service. */
    fun publish(apk: ByteArray, versionCode: Long, versionName: String, updateLog: String, apkUrl: String? = null) {
        release = Release(apk, versionCode, versionName, updateLog, apkUrl)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val release = release ?: return MockResponse(404, headersOf(), "")
        return when (request.url.encodedPath) {
            METADATA_PATH -> {
                if (request.url.queryParameter("current_version_code")?.toLongOrNull() == null) {
                    return MockResponse(400, headersOf(), "")
                }
                val metadata = JSONObject()
                    .put("apk_url", release.apkUrl ?: request.url.resolve(APK_PATH).toString())
                    .put("version_code", release.versionCode)
                    .put("version_name", release.versionName)
                    .put("update_log", release.updateLog)
                MockResponse(200, headersOf("Content-Type", "application/json"), metadata.toString())
            }
            APK_PATH -> MockResponse.Builder()
                .setHeader("Content-Type", "application/vnd.android.package-archive")
                .setHeader("ETag", release.etag)
                .setHeader("Last-Modified", release.lastModified)
                .apply {
                    if (request.method == "GET") body(Buffer().write(release.apk))
                    else setHeader("Content-Length", release.apk.size)
                }
                .build()
            else -> MockResponse(404, headersOf(), "")
        }
    }

    companion object {
        const val METADATA_PATH = "/app-update/latest"
        const val APK_PATH = "/app-update/driver.apk"
    }
}
