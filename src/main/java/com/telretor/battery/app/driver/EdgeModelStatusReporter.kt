/*
 * Sends this device's model download status to a server as JSON POST requests. configure builds
 * the report endpoint from the manifest URL and stores it in private shared preferences.
 * reportBlocking reads the endpoint back and does nothing until configure has stored an allowed
 * one. reportAsync queues each report on a single daemon thread, so the reports run one at a time
 * in the order they were submitted. After a 2xx response, a signature of the report and its send
 * time are saved, and that signature suppresses identical repeats.
 */
package com.telretor.battery.app.driver

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object EdgeModelStatusReporter {

    private const val PREFS_NAME = "driver_edge_model_status_v1"
    private const val KEY_ENDPOINT = "endpoint"
    private const val KEY_DEVICE_ID = "deviceId"
    private const val KEY_LAST_SIGNATURE = "lastSignature"
    private const val KEY_LAST_REPORTED_AT = "lastReportedAt"
    /**
     * The daemon flag lets a queued report be dropped rather than keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "edge-model-status").apply { isDaemon = true }
    }

    fun configure(context: Context, manifestUrl: String) {
        // Any URL the policy rejects becomes null and returns here, so an endpoint stored earlier
        // is left as it was.
        val url = runCatching { EdgeAssetUrlPolicy.requireAllowed(manifestUrl) }.getOrNull() ?: return
        // Only the scheme, host and port of the manifest URL are kept, and its path and query are
        // replaced by the fixed report path.
        val endpoint = URL(url.protocol, url.host, url.port, "/api/model-devices/report").toString()
        // The derived string is checked again, because it is a new URL rather than the one that
        // was just allowed.
        if (!EdgeAssetUrlPolicy.isAllowed(endpoint)) return
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ENDPOINT, endpoint)
            .apply()
    }

    fun reportAsync(
        context: Context,
        modelId: String,
        modelVersion: String,
        status: String,
        progressPercent: Int = 0,
        downloadedBytes: Long = 0L,
        totalBytes: Long = 0L,
        errorCode: String? = null,
        force: Boolean = false
    ) {
        executor.execute {
            reportBlocking(
                context = context,
                modelId = modelId,
                modelVersion = modelVersion,
                status = status,
                progressPercent = progressPercent,
                downloadedBytes = downloadedBytes,
                totalBytes = totalBytes,
                errorCode = errorCode,
                force = force
            )
        }
    }

    fun reportBlocking(
        context: Context,
        modelId: String,
        modelVersion: String,
        status: String,
        progressPercent: Int = 0,
        downloadedBytes: Long = 0L,
        totalBytes: Long = 0L,
        errorCode: String? = null,
        force: Boolean = false
    ) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored endpoint is checked against the policy on every report, not only when it was
        // saved.
        val endpoint = prefs.getString(KEY_ENDPOINT, null)
            ?.takeIf { EdgeAssetUrlPolicy.isAllowed(it) }
            ?: return

        // For example, 150 becomes 100 and -5 becomes 0, so out-of-range values produce the same
        // signature as the bounds.
        val normalizedProgress = progressPercent.coerceIn(0, 100)
        // Byte counts are not in the signature, so reports that differ only in bytes count as
        // duplicates.
        val signature = "$modelId|$modelVersion|$status|$normalizedProgress|${errorCode.orEmpty()}"
        val now = System.currentTimeMillis()
        // Skip an identical report sent within the last 15 minutes unless forced.
        synchronized(this) {
            val lastSignature = prefs.getString(KEY_LAST_SIGNATURE, null)
            val lastReportedAt = prefs.getLong(KEY_LAST_REPORTED_AT, 0L)
            // No report has been saved at first, so lastReportedAt defaults to 0 and the elapsed
            // time is far above the window.
            if (!force && lastSignature == signature && now - lastReportedAt < 15 * 60 * 1000L) {
                return
            }
        }

        val deviceId = DriverInstallationIdentity.id(
            appContext,
            prefs.getString(KEY_DEVICE_ID, null)
        )
        // If the package lookup fails, appVersion and appBuild are sent as empty strings.
        val packageInfo = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        }.getOrNull()
        val payload = JSONObject(
            mapOf(
                "schemaVersion" to 1,
                "deviceId" to deviceId,
                "platform" to "android",
                "deviceModel" to Build.MODEL.take(120),
                "osVersion" to Build.VERSION.RELEASE.take(80),
                "appVersion" to (packageInfo?.versionName ?: "").take(80),
                "appBuild" to (packageInfo?.longVersionCode?.toString() ?: ""),
                "modelId" to modelId,
                "modelVersion" to modelVersion,
                "status" to status,
                "progressPercent" to normalizedProgress,
                "downloadedBytes" to downloadedBytes.coerceAtLeast(0L),
                "totalBytes" to totalBytes.coerceAtLeast(0L),
                "errorCode" to errorCode?.take(120)
            )
        )
        var connection: HttpURLConnection? = null
        // A connect error, write error or non-2xx response is swallowed here, and the signature is
        // not saved, so the next identical report is still sent.
        runCatching {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 3_000
                readTimeout = 3_000
                // A redirect is not followed, so a 3xx response fails the status check below.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                val bytes = payload.toString().toByteArray(Charsets.UTF_8)
                // The fixed length is the UTF-8 byte count, which must match the bytes written to
                // the body below.
                setFixedLengthStreamingMode(bytes.size)
            }
            requireNotNull(connection).outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            val code = requireNotNull(connection).responseCode
            require(code in 200..299)
            synchronized(this@EdgeModelStatusReporter) {
                prefs.edit()
                    .putString(KEY_LAST_SIGNATURE, signature)
                    .putLong(KEY_LAST_REPORTED_AT, now)
                    .apply()
            }
        }
        // This runs whether or not the request succeeded.
        connection?.disconnect()
    }

}
