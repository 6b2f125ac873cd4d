/*
 * Checks a JSON endpoint for a newer build of the running app, downloads that APK into the cache
 * directory and returns it only after its package name, signing certificates and version code pass
 * validation. The chain check, checkForUpdate, fetchLatestMetadata, downloadAndCompareApk and
 * validateDownloadedApk runs on one background thread, and the result is posted to the main
 * thread. A generation counter shared by check, cancelPendingCheck, clearDownloadedPackage and
 * release lets later calls silence the results of earlier checks. SharedPreferences keep the URL,
 * ETag and Last-Modified of the cached APK, so a HEAD request can decide whether that file can be
 * reused instead of downloaded again.
 */
package com.telretor.battery.app.driver

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

internal class DriverAppUpdateManager(
    private val context: Context
) {
    /**
     * A single thread runs checks one at a time in submission order, so two checks never write
     * latest.apk.partial at once; an older queued check still runs, and only its result is
     * dropped.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each check keeps the value it incremented to; any later increment makes that kept value
     * stale.
     */
    private val generation = AtomicLong(0)
    private val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    fun check(updateCheckUrl: String, onResult: (AppUpdateCheckResult) -> Unit) {
        // Example: the first check gets 1 and a second gets 2, so when the first one finishes the
        // counter reads 2 and its callback is skipped.
        val requestGeneration = generation.incrementAndGet()
        executor.execute {
            val result = checkForUpdate(updateCheckUrl)
            mainHandler.post {
                // Results of cancelled or superseded checks are dropped.
                if (generation.get() == requestGeneration) {
                    onResult(result)
                }
            }
        }
    }

    /**
     * Bumping the generation first stops a check already in flight from reporting the file deleted
     * here; clearing every preference also drops the cached identity, so the next check downloads
     * again.
     */
    fun clearDownloadedPackage() {
        cancelPendingCheck()
        updateDirectory().deleteRecursively()
        preferences.edit().clear().apply()
    }

    fun cancelPendingCheck() {
        generation.incrementAndGet()
    }

    /**
     * After shutdownNow the executor rejects new tasks, so check must not be called on this
     * instance afterwards.
     */
    fun release() {
        generation.incrementAndGet()
        executor.shutdownNow()
    }

    /**
     * Example: installed 41 and server 41 gives NoUpdate, while server 42 goes on to download;
     * missing or unusable metadata gives invalidUpdateMetadata.
     */
    private fun checkForUpdate(updateCheckUrl: String): AppUpdateCheckResult {
        val latestUpdate = fetchLatestMetadata(updateCheckUrl)
            ?: return AppUpdateCheckResult.Failed("invalidUpdateMetadata")
        val currentVersionCode = context.packageManager
            .getPackageInfo(context.packageName, 0)
            .longVersionCodeCompat()
        if (latestUpdate.versionCode <= currentVersionCode) {
            return AppUpdateCheckResult.NoUpdate
        }
        return downloadAndCompareApk(latestUpdate)
    }

    /**
     * Reuses latest.apk when a HEAD request shows it is unchanged; otherwise it streams to a
     * partial file, moves that into place and records its identity. Any exception removes the
     * partial file and yields downloadFailed.
     */
    private fun downloadAndCompareApk(latestUpdate: LatestAppUpdate): AppUpdateCheckResult {
        val downloadUrl = latestUpdate.apkUrl
        val uri = Uri.parse(downloadUrl)
        // Only http or https URLs with a host pass, so a file URL or one with an empty host fails
        // before the disk is touched.
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https") || uri.host.isNullOrBlank()) {
            return AppUpdateCheckResult.Failed("invalidUrl")
        }

        val directory = updateDirectory()
        val partialFile = File(directory, "latest.apk.partial")
        val targetFile = File(directory, "latest.apk")
        var connection: HttpURLConnection? = null
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                return AppUpdateCheckResult.Failed("cacheUnavailable")
            }
            if (cachedApkMatchesRemote(downloadUrl, targetFile)) {
                return validateDownloadedApk(targetFile, latestUpdate)
            }

            partialFile.delete()
            connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 60_000
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty(
                    "Accept",
                    "application/vnd.android.package-archive, application/octet-stream",
                )
            }
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                return AppUpdateCheckResult.Failed("httpStatus")
            }
            // contentLengthLong is -1 when the server sends no length, which passes here; the read
            // loop below enforces the limit either way.
            if (connection.contentLengthLong > maxApkBytes) {
                return AppUpdateCheckResult.Failed("fileTooLarge")
            }

            var downloadedBytes = 0L
            connection.inputStream.use { input ->
                FileOutputStream(partialFile).use { output ->
                    val buffer = ByteArray(bufferSize)
                    while (true) {
                        val readBytes = input.read(buffer)
                        if (readBytes < 0) break
                        downloadedBytes += readBytes.toLong()
                        // The check runs before the chunk is written, so a body one byte over
                        // 536,870,912 bytes never lands fully on disk.
                        if (downloadedBytes > maxApkBytes) {
                            partialFile.delete()
                            return AppUpdateCheckResult.Failed("fileTooLarge")
                        }
                        output.write(buffer, 0, readBytes)
                    }
                    // Syncing before the rename means latest.apk is not made visible while its
                    // bytes are still unwritten.
                    output.fd.sync()
                }
            }
            if (downloadedBytes == 0L) {
                partialFile.delete()
                return AppUpdateCheckResult.Failed("emptyFile")
            }
            // renameTo's behaviour with an existing target depends on the platform, so the target
            // is removed first and a copy is the fallback when the rename still fails.
            targetFile.delete()
            if (!partialFile.renameTo(targetFile)) {
                partialFile.copyTo(targetFile, overwrite = true)
                partialFile.delete()
            }
            // The identity is saved only once the file is in place; a later validation failure
            // clears it again through clearInvalidApk.
            storeRemoteIdentity(
                downloadUrl = downloadUrl,
                etag = connection.getHeaderField("ETag"),
                lastModified = connection.lastModified,
            )
            return validateDownloadedApk(targetFile, latestUpdate)
        } catch (_: Exception) {
            partialFile.delete()
            return AppUpdateCheckResult.Failed("downloadFailed")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Returns null on a bad scheme, a non-2xx status, unparsable JSON or any exception, so callers
     * see a single failure case.
     */
    private fun fetchLatestMetadata(updateCheckUrl: String): LatestAppUpdate? {
        val requestUri = Uri.parse(updateCheckUrl)
        if (requestUri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https") || requestUri.host.isNullOrBlank()) {
            return null
        }
        val currentVersionCode = context.packageManager
            .getPackageInfo(context.packageName, 0)
            .longVersionCodeCompat()
        // Adds the installed version code as the current_version_code query parameter on top of
        // any parameters the URL already has.
        val checkedUrl = requestUri.buildUpon()
            .appendQueryParameter("current_version_code", currentVersionCode.toString())
            .build()
            .toString()
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(checkedUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                null
            } else {
                val payload = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(payload)
                val apkUrl = json.optString("apk_url", "").trim()
                // A missing version_code becomes -1 and is rejected, while 0 is accepted; blank
                // version_name and update_log become null.
                val versionCode = json.optLong("version_code", -1L)
                if (apkUrl.isBlank() || versionCode < 0L) {
                    null
                } else {
                    LatestAppUpdate(
                        apkUrl = apkUrl,
                        versionName = json.optString("version_name", "").trim().ifBlank { null },
                        versionCode = versionCode,
                        updateLog = json.optString("update_log", "").trim().ifBlank { null },
                    )
                }
            }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * A cache hit needs the file, the same stored URL, and either an equal non-blank ETag or an
     * equal positive Last-Modified. If the HEAD request fails, the result is false and the APK is
     * downloaded again.
     */
    private fun cachedApkMatchesRemote(
        downloadUrl: String,
        targetFile: File,
    ): Boolean {
        if (!targetFile.isFile || preferences.getString(cachedUrlKey, null) != downloadUrl) {
            return false
        }
        val cachedEtag = preferences.getString(cachedEtagKey, null)
        val cachedLastModified = preferences.getLong(cachedLastModifiedKey, 0L)
        val remoteIdentity = fetchRemoteIdentity(downloadUrl) ?: return false
        return (!cachedEtag.isNullOrBlank() && cachedEtag == remoteIdentity.etag) ||
            (cachedLastModified > 0L && cachedLastModified == remoteIdentity.lastModified)
    }

    /**
     * lastModified is 0 when the header is absent, and cachedApkMatchesRemote never treats 0 as a
     * match.
     */
    private fun fetchRemoteIdentity(downloadUrl: String): RemoteApkIdentity? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                requestMethod = "HEAD"
                instanceFollowRedirects = true
            }
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                null
            } else {
                RemoteApkIdentity(
                    etag = connection.getHeaderField("ETag"),
                    lastModified = connection.lastModified,
                )
            }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun storeRemoteIdentity(
        downloadUrl: String,
        etag: String?,
        lastModified: Long,
    ) {
        preferences.edit()
            .putString(cachedUrlKey, downloadUrl)
            .putString(cachedEtagKey, etag)
            .putLong(cachedLastModifiedKey, lastModified)
            .apply()
    }

    /**
     * Checks run in order: parseable archive, same package, accepted signers, version equal to the
     * metadata, then newer than installed. The first four failures delete the file and clear the
     * cached identity, but NoUpdate keeps the file.
     */
    private fun validateDownloadedApk(
        apkFile: File,
        expectedUpdate: LatestAppUpdate,
    ): AppUpdateCheckResult {
        val archiveInfo = context.packageManager.getPackageArchiveInfo(
            apkFile.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        if (archiveInfo == null) {
            clearInvalidApk(apkFile)
            return AppUpdateCheckResult.Failed("invalidApk")
        }
        if (archiveInfo.packageName != context.packageName) {
            clearInvalidApk(apkFile)
            return AppUpdateCheckResult.Failed("packageMismatch")
        }
        if (!archiveSignedLikeInstalledApp(archiveInfo)) {
            clearInvalidApk(apkFile)
            return AppUpdateCheckResult.Failed("signatureMismatch")
        }

        val downloadedVersionCode = archiveInfo.longVersionCodeCompat()
        val currentVersionCode = context.packageManager
            .getPackageInfo(context.packageName, 0)
            .longVersionCodeCompat()
        if (downloadedVersionCode != expectedUpdate.versionCode) {
            clearInvalidApk(apkFile)
            return AppUpdateCheckResult.Failed("versionMismatch")
        }
        if (downloadedVersionCode <= currentVersionCode) {
            return AppUpdateCheckResult.NoUpdate
        }
        return AppUpdateCheckResult.UpdateAvailable(
            DownloadedAppUpdate(
                file = apkFile,
                versionName = expectedUpdate.versionName
                    ?: archiveInfo.versionName?.takeIf { it.isNotBlank() }
                    ?: downloadedVersionCode.toString(),
                versionCode = downloadedVersionCode,
                updateLog = expectedUpdate.updateLog,
            ),
        )
    }

    /**
     * For an archive with a single signer, its rotation history also counts. Example: installed
     * signer A and archive signer B with history [A, B] give the set {A, B}, which contains A, so
     * the result is true.
     */
    private fun archiveSignedLikeInstalledApp(archiveInfo: PackageInfo): Boolean {
        val installedSigners = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo
            ?.apkContentsSigners
            ?.toSet()
            .orEmpty()
        val archiveSigningInfo = archiveInfo.signingInfo ?: return false
        val archiveSigners = mutableSetOf<Signature>()
        archiveSigningInfo.apkContentsSigners?.let { archiveSigners.addAll(it) }
        if (!archiveSigningInfo.hasMultipleSigners()) {
            archiveSigningInfo.signingCertificateHistory?.let { archiveSigners.addAll(it) }
        }
        // An installed app with no readable signers always fails here, even when the archive is
        // signed.
        return installedSigners.isNotEmpty() && archiveSigners.containsAll(installedSigners)
    }

    private fun clearInvalidApk(apkFile: File) {
        apkFile.delete()
        // Clears every preference key, not just the cached-APK entries.
        preferences.edit().clear().apply()
    }

    /**
     * longVersionCode combines versionCode and versionCodeMajor into one Long.
     */
    private fun PackageInfo.longVersionCodeCompat(): Long = longVersionCode

    /**
     * Files under cacheDir may be removed by the system, in which case the isFile check fails and
     * the APK is downloaded again.
     */
    private fun updateDirectory(): File = File(context.cacheDir, "driver-app-updates")

    private data class LatestAppUpdate(
        val apkUrl: String,
        val versionName: String?,
        val versionCode: Long,
        val updateLog: String?,
    )

    private data class RemoteApkIdentity(
        val etag: String?,
        val lastModified: Long,
    )

    private companion object {
        const val preferencesName = "driver_app_update"
        const val cachedUrlKey = "cachedUrl"
        const val cachedEtagKey = "cachedEtag"
        const val cachedLastModifiedKey = "cachedLastModified"
        // 32 KiB read buffer, and 512 MiB (536,870,912 bytes) as the largest APK accepted either
        // from the declared length or from the bytes read.
        const val bufferSize = 32 * 1024
        const val maxApkBytes = 512L * 1024L * 1024L
    }
}
