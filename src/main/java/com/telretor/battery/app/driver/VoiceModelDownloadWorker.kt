/*
 * Downloads, verifies and installs one published voice model as a background job that runs in the
 * foreground. The model id and manifest URL come from the input data. `doWork` fetches the
 * manifest and picks the matching model, then skips the download when that version is already
 * installed. Otherwise it checks free space, downloads every file into a staging directory,
 * verifies each one and swaps the staging directory into place. Progress, output data and the
 * retry-or-fail decision all go through WorkManager, and a notification is refreshed alongside the
 * progress updates.
 */
package com.telretor.battery.app.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.StatFs
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Each attempt is a fresh `doWork` call, and attempts are counted through `currentAttempt`.
 * Download state lives only in local variables and on disk under `noBackupFilesDir`.
 */
class VoiceModelDownloadWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {
    override fun doWork(): Result {
        // A missing manifest URL or model id ends the work at once with a non-retryable failure.
        // The model id is then reported as "".
        val manifestUrl = inputData.getString(INPUT_MANIFEST_URL)
            ?: return terminalFailure("", VoiceModelDownloadFailure(
                code = "missing_manifest_url",
                retryable = false,
                message = "缺少语音模型清单地址",
            ))
        val modelId = inputData.getString(INPUT_MODEL_ID)
            ?: return terminalFailure("", VoiceModelDownloadFailure(
                code = "missing_model_id",
                retryable = false,
                message = "缺少语音模型 ID",
            ))
        // The job is promoted to a foreground task before any network work, starting at 0%, which
        // shows an indeterminate bar.
        setForegroundAsync(foregroundInfo(modelId, 0))
        publishProgress(modelId, "starting", 0)
        return try {
            val manifest = fetchManifest(manifestUrl)
            // `singleOrNull` yields null both when no entry matches and when several entries share
            // the id. Both cases throw the retryable `model_not_published` failure.
            val model = manifest.models
                .filter { it.id == modelId }
                .singleOrNull()
                ?: throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                    code = "model_not_published",
                    retryable = true,
                    message = "语音模型尚未在配置服务发布",
                ))
            // The bundled copy is only installed when it matches the published version; failures are ignored.
            if (BundledVoiceModelInstaller.bundledVersion(applicationContext, modelId) == model.modelVersion) {
                runCatching {
                    BundledVoiceModelInstaller.ensureInstalled(
                        applicationContext,
                        modelId,
                        model.modelVersion,
                    )
                }
            }
            val modelRoot = File(applicationContext.noBackupFilesDir, SherpaSecondPassModelStore.ROOT_DIRECTORY)
            // The model counts as installed only when the recorded installed version and the
            // resolved model's version both equal the manifest version. An exception from either
            // lookup is treated as not installed.
            val alreadyInstalled =
                runCatching {
                    SherpaSecondPassModelStore.installedVersion(modelRoot, model.id)
                }.getOrNull() == model.modelVersion &&
                    runCatching {
                        SherpaSecondPassModelStore.resolve(modelRoot, model.id)
                    }.getOrNull()?.version == model.modelVersion
            if (!alreadyInstalled) {
                // Room for the new version next to the previous one, plus 64 MiB headroom.
                val requiredFreeSpace = Math.addExact(
                    Math.multiplyExact(model.totalSizeBytes, 2L),
                    64L * 1024L * 1024L,
                )
                val availableBytes = StatFs(
                    applicationContext.noBackupFilesDir.absolutePath,
                ).availableBytes
                if (availableBytes < requiredFreeSpace) {
                    throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                        code = "insufficient_storage",
                        retryable = true,
                        message = "设备空间不足，无法保留当前版和上一版语音模型",
                    ))
                }
                install(model, manifestUrl)
            } else {
                Log.i(
                    LOG_TAG,
                    diagnosticJson(
                        event = "voiceModelRemoteAlreadyCurrent",
                        modelId = model.id,
                        modelVersion = model.modelVersion,
                    ),
                )
            }
            // The "ready" progress (100%) is published on both the fresh-install path and the
            // already-current path.
            publishProgress(model.id, "ready", 100, model.modelVersion)
            Log.i(
                LOG_TAG,
                diagnosticJson(
                    event = "voiceModelDownloadReady",
                    modelId = model.id,
                    modelVersion = model.modelVersion,
                ),
            )
            Result.success(workDataOf(
                OUTPUT_STATUS to "ready",
                OUTPUT_MODEL_ID to model.id,
                OUTPUT_MODEL_VERSION to model.modelVersion,
                OUTPUT_ATTEMPT to currentAttempt,
            ))
        } catch (error: Exception) {
            // `fromException` turns any caught exception, including the `IllegalStateException`
            // from `promote`, into a failure record that carries a `retryable` flag.
            val failure = VoiceModelDownloadFailurePolicy.fromException(error)
            // A retry is scheduled only if three things hold: the failure is retryable, fewer than
            // `MAX_ATTEMPTS` attempts have run, and the work was not stopped.
            if (failure.retryable && currentAttempt < MAX_ATTEMPTS && !isStopped) {
                publishProgress(modelId, "retryScheduled", 0, failure = failure)
                Log.w(
                    LOG_TAG,
                    diagnosticJson(
                        event = "voiceModelDownloadRetryScheduled",
                        modelId = modelId,
                        failure = failure,
                    ),
                )
                Result.retry()
            } else {
                // A retryable failure on the last attempt is relabelled `retry_exhausted` and made
                // non-retryable. For example, `runAttemptCount` 4 gives attempt 5, which is not
                // below 5. A retryable failure while the work is stopped keeps its original code.
                terminalFailure(
                    modelId,
                    failure.takeIf { !it.retryable || currentAttempt < MAX_ATTEMPTS }
                        ?: failure.copy(code = "retry_exhausted", retryable = false),
                )
            }
        }
    }

    private fun fetchManifest(manifestUrl: String): VoiceModelManifest {
        // The URL is checked against the manifest policy twice: here before connecting, and again
        // after redirects are followed.
        if (!VoiceAssetUrlPolicy.isConfigMirrorManifest(manifestUrl)) {
            throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                code = "manifest_url_rejected",
                retryable = false,
                message = "语音模型清单地址不属于配置服务",
            ))
        }
        val connection = (VoiceAssetUrlPolicy.requireAllowed(manifestUrl)
            .openConnection() as HttpURLConnection)
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "application/json")
        try {
            val status = connection.responseCode
            // Any non-2xx status is mapped by `forHttpStatus` with the "manifest" label, which
            // decides the code and whether it can be retried.
            if (status !in 200..299) {
                throw VoiceModelDownloadException(
                    VoiceModelDownloadFailurePolicy.forHttpStatus("manifest", status),
                )
            }
            // `connection.url` reflects the final URL after redirects. It must still be a manifest
            // URL with the same origin as the one requested.
            val responseUrl = connection.url.toString()
            if (!VoiceAssetUrlPolicy.isConfigMirrorManifest(responseUrl) ||
                !VoiceAssetUrlPolicy.isSameOrigin(manifestUrl, responseUrl)
            ) {
                throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                    code = "manifest_redirect_rejected",
                    retryable = false,
                    message = "语音模型清单重定向到非同源地址",
                ))
            }
            return try {
                val rawBody = connection.inputStream
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                // The final response URL, not the requested one, is passed to the parser.
                VoiceModelManifestParser.parse(rawBody, responseUrl)
            } catch (error: RuntimeException) {
                // A parse error whose message mentions "manifest is empty" (case-insensitive)
                // becomes a retryable `model_not_published`. Any other `RuntimeException` becomes
                // a non-retryable `manifest_invalid`.
                val unpublished = error.message?.contains(
                    "manifest is empty",
                    ignoreCase = true,
                ) == true
                throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                    code = if (unpublished) "model_not_published" else "manifest_invalid",
                    retryable = unpublished,
                    message = if (unpublished) "语音模型尚未在配置服务发布" else "语音模型清单无效",
                ), error)
            }
        } finally {
            // Disconnect runs on every path, including after failures thrown above.
            connection.disconnect()
        }
    }

    /**
     * Files go into a fresh, uniquely named staging directory inside the model's folder. A
     * half-finished download therefore never touches `current` or `previous`.
     */
    private fun install(model: VoiceModelDefinition, manifestUrl: String) {
        val root = File(applicationContext.noBackupFilesDir, SherpaSecondPassModelStore.ROOT_DIRECTORY)
        root.mkdirs()
        val modelRoot = File(root, VoiceModelManager.safeName(model.id))
        modelRoot.mkdirs()
        val staging = File(modelRoot, ".staging-${UUID.randomUUID()}")
        staging.mkdirs()
        try {
            var completedBytes = 0L
            model.files.forEach { file ->
                val target = safeChild(staging, file.path)
                target.parentFile?.mkdirs()
                // The callback maps bytes to overall percent. For example, with 200 MiB in total,
                // 40 MiB already done and 10 MiB into the current file, the result is 25%. The
                // value is capped at 99 so that 100 is reported only after promotion.
                download(file, target, manifestUrl) { currentBytes ->
                    val totalProgress =
                        ((completedBytes + currentBytes).coerceAtMost(model.totalSizeBytes) * 100L /
                            model.totalSizeBytes).toInt().coerceIn(0, 99)
                    publishProgress(model.id, "downloading", totalProgress, model.modelVersion)
                    setForegroundAsync(foregroundInfo(model.id, totalProgress))
                }
                // Size is checked before the hash, so a short file reports `download_incomplete`
                // rather than `integrity_mismatch`. Both are retryable.
                if (target.length() != file.sizeBytes) {
                    throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                        code = "download_incomplete",
                        retryable = true,
                        message = "${file.role} 文件大小不匹配",
                    ))
                }
                if (sha256(target) != file.sha256) {
                    throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                        code = "integrity_mismatch",
                        retryable = true,
                        message = "${file.role} 文件校验失败",
                    ))
                }
                // The declared size, not the measured one, is added. The two are equal here
                // because the size check above passed.
                completedBytes += file.sizeBytes
            }
            // A local manifest recording schema 1, the version and each file's role, path, size
            // and hash is written into staging. The next check then has it to read.
            File(staging, "manifest.json").writeText(JSONObject(mapOf(
                "schemaVersion" to 1,
                "modelId" to model.id,
                "modelVersion" to model.modelVersion,
                "files" to model.files.map { file ->
                    mapOf(
                        "role" to file.role,
                        "path" to file.path,
                        "sizeBytes" to file.sizeBytes,
                        "sha256" to file.sha256,
                    )
                },
            )).toString())
            // The staged directory must resolve as a model before promotion; a null result throws
            // `IllegalStateException`.
            checkNotNull(SherpaSecondPassModelStore.resolveDirectory(staging, model.id))
            promote(modelRoot, staging)
        } finally {
            // After a successful `promote` the staging directory has been renamed away, so this
            // deletes only the leftovers of a failed run.
            if (staging.exists()) {
                staging.deleteRecursively()
            }
        }
    }

    /**
     * The layout keeps at most two versions: `current` and `previous`. The old `previous` is
     * removed, `current` becomes `previous`, and staging becomes `current`.
     */
    private fun promote(modelRoot: File, staging: File) {
        val current = File(modelRoot, "current")
        val prior = File(modelRoot, "previous")
        if (prior.exists() && !prior.deleteRecursively()) {
            throw IllegalStateException("无法清理上一版语音模型")
        }
        if (current.exists() && !current.renameTo(prior)) {
            throw IllegalStateException("无法保留上一版语音模型")
        }
        if (!staging.renameTo(current)) {
            // If activation fails, the version just moved to `previous` is moved back into
            // `current` before the error is raised.
            if (prior.exists()) {
                prior.renameTo(current)
            }
            throw IllegalStateException("无法原子激活语音模型")
        }
    }

    private fun download(
        definition: VoiceModelFile,
        target: File,
        manifestUrl: String,
        onBytesChanged: (Long) -> Unit,
    ) {
        val connection = (VoiceAssetUrlPolicy.requireAllowed(definition.url)
            .openConnection() as HttpURLConnection)
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                throw VoiceModelDownloadException(
                    VoiceModelDownloadFailurePolicy.forHttpStatus("asset", status),
                )
            }
            val responseUrl = connection.url.toString()
            // The final URL after redirects must pass `isConfigMirrorFile` relative to the
            // manifest URL.
            if (!VoiceAssetUrlPolicy.isConfigMirrorFile(manifestUrl, responseUrl)) {
                throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                    code = "asset_redirect_rejected",
                    retryable = false,
                    message = "语音模型文件重定向到非同源地址",
                ))
            }
            // `total` counts bytes received so far. Exceeding the declared size aborts immediately
            // instead of waiting for the size check in `install`.
            var total = 0L
            target.outputStream().buffered().use { output ->
                connection.inputStream.buffered().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Cancellation is checked before every read, so stopping the work ends the
                        // download within one buffer.
                        if (isStopped) {
                            throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                                code = "cancelled",
                                retryable = false,
                                message = "语音模型下载已取消",
                            ))
                        }
                        val length = input.read(buffer)
                        if (length < 0) {
                            break
                        }
                        total = Math.addExact(total, length.toLong())
                        if (total > definition.sizeBytes) {
                            throw VoiceModelDownloadException(VoiceModelDownloadFailure(
                                code = "download_oversized",
                                retryable = false,
                                message = "${definition.role} 下载超过声明大小",
                            ))
                        }
                        output.write(buffer, 0, length)
                        // Report progress each time another MiB boundary is crossed.
                        if (total % (1024L * 1024L) < length) {
                            onBytesChanged(total)
                        }
                    }
                }
            }
            // A final report with the exact byte count is made after both streams are closed,
            // whether or not the last chunk crossed a boundary.
            onBytesChanged(total)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The check compares canonical paths, so ".." segments and symlinks are resolved first. A path
     * equal to the root itself fails because a separator must follow the root.
     */
    private fun safeChild(root: File, relativePath: String): File {
        val target = File(root, relativePath).canonicalFile
        val rootPath = root.canonicalPath
        if (!target.path.startsWith(rootPath + File.separator)) {
            throw IllegalArgumentException("Unsafe voice model path")
        }
        return target
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val length = input.read(buffer)
                if (length < 0) {
                    break
                }
                if (length > 0) {
                    digest.update(buffer, 0, length)
                }
            }
        }
        // The digest is produced as lowercase hex, two characters per byte. It is compared with
        // the manifest hash as an exact, case-sensitive string.
        return digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    private fun foregroundInfo(modelId: String, progress: Int): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        // The channel is created on every call, at low importance.
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL_ID,
            "语音模型下载",
            NotificationManager.IMPORTANCE_LOW,
        ))
        val notification = NotificationCompat.Builder(
            applicationContext,
            CHANNEL_ID,
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("正在更新本地语音模型")
            .setContentText("$modelId · $progress%")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, progress, progress <= 0)
            .build()
        return ForegroundInfo(
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    /**
     * Progress is clamped to 0..100 and the error text is truncated to 500 characters before it
     * goes into the progress data. Version and failure fields are included only when given.
     */
    private fun publishProgress(
        modelId: String,
        status: String,
        progress: Int,
        modelVersion: String? = null,
        failure: VoiceModelDownloadFailure? = null,
    ) {
        setProgressAsync(Data.Builder()
            .putString(OUTPUT_STATUS, status)
            .putString(OUTPUT_MODEL_ID, modelId)
            .putInt(OUTPUT_PROGRESS, progress.coerceIn(0, 100))
            .putInt(OUTPUT_ATTEMPT, currentAttempt)
            .apply {
                modelVersion?.let { putString(OUTPUT_MODEL_VERSION, it) }
                failure?.let {
                    putString(OUTPUT_ERROR_CODE, it.code)
                    putString(OUTPUT_ERROR, it.message.take(500))
                    putBoolean(OUTPUT_RETRYABLE, it.retryable)
                }
            }
            .build())
    }

    /**
     * The terminal failure is logged as JSON and returned as WorkManager failure data. It uses the
     * same keys and 500-character limit as the progress data.
     */
    private fun terminalFailure(
        modelId: String,
        failure: VoiceModelDownloadFailure,
    ): Result {
        Log.e(LOG_TAG, diagnosticJson("voiceModelDownloadFailed", modelId, failure))
        return Result.failure(Data.Builder()
            .putString(OUTPUT_STATUS, "failed")
            .putString(OUTPUT_MODEL_ID, modelId)
            .putString(OUTPUT_ERROR_CODE, failure.code)
            .putString(OUTPUT_ERROR, failure.message.take(500))
            .putBoolean(OUTPUT_RETRYABLE, failure.retryable)
            .putInt(OUTPUT_ATTEMPT, currentAttempt)
            .build())
    }

    private fun diagnosticJson(
        event: String,
        modelId: String,
        failure: VoiceModelDownloadFailure? = null,
        modelVersion: String? = null,
    ): String =
        JSONObject().apply {
            put("event", event)
            put("modelId", modelId)
            put("attempt", currentAttempt)
            modelVersion?.let { put("modelVersion", it) }
            failure?.let {
                put("errorCode", it.code)
                put("retryable", it.retryable)
                put("message", it.message)
            }
        }.toString()

    /**
     * `runAttemptCount` starts at 0, so the first run reports attempt 1.
     */
    private val currentAttempt: Int
        get() = runAttemptCount + 1

    companion object {
        /**
         * These keys name the input and output data fields. Output readers use them to read
         * status, version, progress and errors.
         */
        const val INPUT_MANIFEST_URL = "manifestUrl"
        const val INPUT_MODEL_ID = "modelId"
        const val OUTPUT_STATUS = "status"
        const val OUTPUT_MODEL_ID = "modelId"
        const val OUTPUT_MODEL_VERSION = "modelVersion"
        const val OUTPUT_PROGRESS = "progress"
        const val OUTPUT_ERROR_CODE = "errorCode"
        const val OUTPUT_ERROR = "error"
        const val OUTPUT_RETRYABLE = "retryable"
        const val OUTPUT_ATTEMPT = "attempt"
        private const val CHANNEL_ID = "driver.voice-model-download"
        private const val LOG_TAG = "DriverVoiceModel"
        private const val MAX_ATTEMPTS = 5
        private const val NOTIFICATION_ID = 4403
    }
}
