/*
 * Runs as a WorkManager job that downloads one on-device model named in a remote manifest, checks
 * each file by size and SHA-256, swaps the finished directory into place, and records it as the
 * active model in shared preferences. doWork checks the inputs, reports status, re-reads the
 * manifest entry and device gate, and can install a knowledge pack. It then calls installModel
 * under a per-model lock. installModel fetches files as resumable .part downloads into a staging
 * directory, renames each one once it passes the checks, and commits under a global activation
 * lock. A clear-generation counter in preferences is checked at every stage, and any mismatch
 * abandons the work.
 */
package com.telretor.battery.app.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class EdgeModelDownloadWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
  override fun doWork(): Result {
    // Missing required inputs end the job with a failure result before any status is reported.
    val manifestUrl = inputData.getString(INPUT_MANIFEST_URL) ?: return failure("缺少模型清单地址")
    val modelId = inputData.getString(INPUT_MODEL_ID) ?: return failure("缺少模型 ID")
    val modelVersion = inputData.getString(INPUT_MODEL_VERSION) ?: return failure("缺少模型版本")
    // A missing generation reads as -1 and is rejected. A stored generation that differs from the
    // queued one also fails at once, without touching the network.
    val clearGeneration = inputData.getLong(INPUT_CLEAR_GENERATION, -1L)
    if (clearGeneration < 0L || !isCurrentGeneration(clearGeneration)) {
      return failure("模型下载已被缓存清理操作取消")
    }
    // A blank knowledge manifest URL is treated like none, so no knowledge pack is installed.
    val knowledgeManifestUrl = inputData.getString(INPUT_KNOWLEDGE_MANIFEST_URL)?.takeIf { it.isNotBlank() }
    EdgeModelStatusReporter.configure(applicationContext, manifestUrl)
    EdgeModelStatusReporter.reportBlocking(
      context = applicationContext,
      modelId = modelId,
      modelVersion = modelVersion,
      status = "downloading",
      force = true,
    )
    // Promotes the worker to a foreground data-sync job with a 0% notification before any network
    // work starts.
    setForegroundAsync(foregroundInfo(0))
    return try {
      // The manifest is fetched again and must still list this exact id and version. If it does
      // not, the job fails rather than install a different entry.
      val definition = EdgeModelManager.fetchManifestBlocking(manifestUrl).models
        .firstOrNull { it.id == modelId && it.modelVersion == modelVersion }
        ?: throw IllegalStateException("模型清单已变化，请重新确认下载")
      // A Blocked gate becomes an exception, and the catch below turns its reason into the failure
      // output.
      when (val gate = EdgeModelManager(applicationContext).deviceGate(definition)) {
        EdgeModelDeviceGate.Eligible -> Unit
        is EdgeModelDeviceGate.Blocked -> throw IllegalStateException(gate.reason)
      }
      // Stop and generation are checked again once the lock is held, because either may have
      // changed while waiting for it.
      val lock = EdgeModelDownloadLocks.forModel(definition.id, definition.modelVersion, clearGeneration)
      synchronized(lock) {
        if (isStopped || !isCurrentGeneration(clearGeneration)) {
          throw IllegalStateException("模型下载已取消")
        }
        val knowledgePack = if (knowledgeManifestUrl != null) {
          // The lambda lets the knowledge install stop early when this job is stopped or the
          // generation moves.
          EdgeKnowledgeManager(applicationContext).installBlocking(knowledgeManifestUrl) {
            !isStopped && isCurrentGeneration(clearGeneration)
          }
        } else {
          null
        }
        installModel(
          model = definition,
          knowledgePackPath = knowledgePack?.file,
          expectedClearGeneration = clearGeneration,
        )
      }
      // Reached only after installModel returns normally, so the full size is reported as both
      // downloaded and total.
      EdgeModelStatusReporter.reportBlocking(
        context = applicationContext,
        modelId = definition.id,
        modelVersion = definition.modelVersion,
        status = "installed",
        progressPercent = 100,
        downloadedBytes = definition.totalSizeBytes,
        totalBytes = definition.totalSizeBytes,
        force = true,
      )
      Result.success(workDataOf(
        "modelId" to definition.id,
        "modelVersion" to definition.modelVersion,
      ))
    } catch (throwable: Throwable) {
      // Every exception lands here, including the cancellation ones thrown above. isStopped
      // decides between the cancelled and failed status and error codes.
      EdgeModelStatusReporter.reportBlocking(
        context = applicationContext,
        modelId = modelId,
        modelVersion = modelVersion,
        status = if (isStopped) "cancelled" else "failed",
        errorCode = if (isStopped) "download_cancelled" else "download_failed",
        force = true,
      )
      // A null exception message falls back to a generic text.
      failure(throwable.message ?: "模型下载失败")
    }
  }

  /**
   * Throws on cancellation, on a size or hash mismatch, or on a failed rename. In those cases the
   * staging directory is left as it is, so .part files can be resumed by a later run of the same
   * generation.
   */
  private fun installModel(
    model: EdgeModelDefinition,
    knowledgePackPath: File?,
    expectedClearGeneration: Long,
  ) {
    val modelRoot = File(applicationContext.noBackupFilesDir, "edge-chat/models")
    modelRoot.mkdirs()
    val safeId = EdgeModelManager.safeName(model.id)
    val safeVersion = EdgeModelManager.safeName(model.modelVersion)
    // The staging name includes the generation, so a run after a cache clear never reuses parts
    // from an earlier one. For safe names a and 1 at generation 3 it is a-1-g3.staging.
    val staging = File(modelRoot, "$safeId-$safeVersion-g$expectedClearGeneration.staging")
    staging.mkdirs()
    val targetParent = File(modelRoot, safeId)
    targetParent.mkdirs()
    val target = File(targetParent, safeVersion)
    val totalBytes = model.totalSizeBytes
    var completedBytes = 0L
    // Counts bytes already present in .part files, each capped at its file's size, so progress
    // resumes from there. downloadResumable then returns only bytes beyond that prefix.
    model.files.forEach { modelFile ->
      completedBytes += File(staging, "${modelFile.path}.part").length().coerceAtMost(modelFile.sizeBytes)
    }
    // Starting at -5 means the first callback, even at 0%, passes the 5-point threshold and is
    // reported.
    var reportedProgress = -5
    model.files.forEach { modelFile ->
      if (isStopped || !isCurrentGeneration(expectedClearGeneration)) {
        throw IllegalStateException("模型下载已取消")
      }
      val part = safeChild(staging, "${modelFile.path}.part")
      part.parentFile?.mkdirs()
      val offsetAtFileStart = completedBytes
      val downloadedForFile = downloadResumable(
        modelFile = modelFile,
        part = part,
        shouldContinue = { !isStopped && isCurrentGeneration(expectedClearGeneration) },
      ) { fileProgress ->
        val downloaded = (offsetAtFileStart + fileProgress).coerceAtMost(totalBytes)
        // An empty model avoids dividing by zero. Otherwise the value is capped at 99, keeping 100
        // for after activation; 450 of 1000 bytes gives 45.
        val percent = if (totalBytes == 0L) {
          0
        } else {
          ((downloaded * 100L) / totalBytes).toInt().coerceIn(0, 99)
        }
        setProgressAsync(workDataOf(
          "progress" to percent,
          "downloadedBytes" to downloaded,
          "totalBytes" to totalBytes,
        ))
        setForegroundAsync(foregroundInfo(percent))
        // Remote reports are throttled to 5-point steps, rounded down. At 47% the mark becomes 45,
        // so the next report needs 50% or more.
        if (percent >= reportedProgress + 5) {
          reportedProgress = percent - (percent % 5)
          EdgeModelStatusReporter.reportBlocking(
            context = applicationContext,
            modelId = model.id,
            modelVersion = model.modelVersion,
            status = "downloading",
            progressPercent = percent,
            downloadedBytes = downloaded,
            totalBytes = totalBytes,
          )
        }
      }
      completedBytes += downloadedForFile
      // The part must match the manifest size and hash exactly before it is renamed. Any existing
      // final file is deleted first, since File.renameTo may not overwrite.
      require(part.length() == modelFile.sizeBytes) { "${modelFile.path} 文件大小不匹配" }
      require(sha256(part) == modelFile.sha256) { "${modelFile.path} 校验失败" }
      val final = safeChild(staging, modelFile.path)
      final.parentFile?.mkdirs()
      if (final.exists()) check(final.delete())
      check(part.renameTo(final)) { "无法提交 ${modelFile.path}" }
    }
    EdgeModelStatusReporter.reportBlocking(
      context = applicationContext,
      modelId = model.id,
      modelVersion = model.modelVersion,
      status = "verifying",
      progressPercent = 99,
      downloadedBytes = totalBytes,
      totalBytes = totalBytes,
      force = true,
    )
    // The full hash check of an existing target runs before taking the activation lock. Inside the
    // lock only file sizes are checked again.
    val alreadyVerified = target.isDirectory && installedModelMatches(target, model)
    synchronized(EdgeModelActivationLock.monitor) {
      // Re-check the clear generation while holding the activation lock.
      if (isStopped || !isCurrentGeneration(expectedClearGeneration)) {
        throw IllegalStateException("模型下载已取消")
      }
      if (alreadyVerified && target.isDirectory && installedModelHasExpectedSizes(target, model)) {
        // The same model is already installed; keep it and drop the staging copy.
        staging.deleteRecursively()
      } else {
        // The old target is moved aside under a random name instead of being deleted. If the
        // staging rename fails, check's message lambda renames it back before the error is thrown.
        val invalidTarget = File(target.parentFile, "${target.name}.invalid-${UUID.randomUUID()}")
        if (target.exists()) {
          check(target.renameTo(invalidTarget)) { "无法隔离损坏的旧模型目录" }
        }
        check(staging.renameTo(target)) {
          if (invalidTarget.exists()) {
            invalidTarget.renameTo(target)
          }
          "无法原子提交模型目录"
        }
        // Reached only after a successful commit, so the set-aside copy is no longer needed.
        invalidTarget.deleteRecursively()
      }
      val knowledgePackValue = knowledgePackPath?.absolutePath
      val fileArray = JSONArray().apply {
        model.files.forEach { file ->
          put(JSONObject(mapOf(
            "path" to file.path,
            "sizeBytes" to file.sizeBytes,
            "sha256" to file.sha256,
          )))
        }
      }
      // Each activation gets a fresh random activationId and timestamp, even when the same
      // directory was kept.
      val active = JSONObject(mapOf(
        "id" to model.id,
        "modelVersion" to model.modelVersion,
        "runtimeVersion" to model.runtimeVersion,
        "directory" to target.absolutePath,
        "knowledgePackPath" to (knowledgePackValue ?: ""),
        "contextTokens" to model.contextTokens,
        "maxOutputTokens" to model.maxOutputTokens,
        "tier" to model.tier,
        "files" to fileArray,
        "activationId" to UUID.randomUUID().toString(),
        "activatedAtMs" to System.currentTimeMillis(),
      ))
      // Remember the previously active model alongside the new one.
      val prefs = applicationContext.getSharedPreferences("driver_edge_models", Context.MODE_PRIVATE)
      // The old activeModel becomes previousModel in the same edit, and a stale previousModel is
      // removed when there was none. commit() writes synchronously, and a false result becomes an
      // error through check.
      val previousRaw = prefs.getString("activeModel", null)
      val committed = prefs.edit().apply {
        if (previousRaw == null) remove("previousModel") else putString("previousModel", previousRaw)
      }.putString("activeModel", active.toString()).commit()
      check(committed) { "无法激活模型" }
    }
    // 100% is published only after the activation record has been committed.
    setProgressAsync(workDataOf(
      "progress" to 100,
      "downloadedBytes" to totalBytes,
      "totalBytes" to totalBytes,
    ))
  }

  /**
   * Returns the bytes to add to the caller's running total, which already includes the .part
   * prefix. A part of exactly the expected size is accepted without a request if its hash matches;
   * otherwise it is truncated and downloaded again.
   */
  private fun downloadResumable(
    modelFile: EdgeModelFile,
    part: File,
    shouldContinue: () -> Boolean,
    onProgress: (Long) -> Unit,
  ): Long {
    // Bytes of this file the caller already counted before the download started.
    val existingBytes = part.length().coerceAtMost(modelFile.sizeBytes)
    var resumeAt = existingBytes
    if (part.length() > modelFile.sizeBytes) {
      // Opening an output stream without append truncates the file to zero length.
      part.outputStream().use { }
      resumeAt = 0L
    }
    if (resumeAt == modelFile.sizeBytes) {
      if (sha256(part) == modelFile.sha256) return 0L
      part.outputStream().use { }
      resumeAt = 0L
    }
    val connection = EdgeAssetHttp.openGet(
      modelFile.url,
      EdgeModelManager.CONNECT_TIMEOUT_MS,
      EdgeModelManager.READ_TIMEOUT_MS,
      if (resumeAt > 0L) mapOf("Range" to "bytes=$resumeAt-") else emptyMap(),
    )
    return try {
      val status = connection.responseCode
      // A resume counts only if a Range header was sent and the server answered 206. A plain 200
      // resets the offset, and the part is then opened without append, overwriting it.
      val resumed = resumeAt > 0L && status == HttpURLConnection.HTTP_PARTIAL
      check(status in 200..299) { "下载 ${modelFile.path} 失败（HTTP $status）" }
      if (resumeAt > 0L && !resumed) {
        resumeAt = 0L
      }
      val responseLength = connection.contentLengthLong
      // A non-positive length means the size is unknown, so this check is skipped; the loop still
      // enforces the limit on every chunk. With size 100, resume at 60 and length 50, the request
      // fails.
      require(responseLength <= 0L || responseLength + resumeAt <= modelFile.sizeBytes) {
        "${modelFile.path} 响应超过清单大小"
      }
      var fileBytes = 0L
      FileOutputStream(part, resumed).buffered().use { output ->
        connection.inputStream.buffered().use { input ->
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            check(shouldContinue()) { "模型下载已取消" }
            val read = input.read(buffer)
            if (read < 0) {
              break
            }
            require(fileBytes + resumeAt + read <= modelFile.sizeBytes) { "${modelFile.path} 响应超过清单大小" }
            output.write(buffer, 0, read)
            fileBytes += read
            // True once per MiB boundary crossed: the remainder is smaller than read only when
            // this chunk reached or passed a multiple of 1,048,576.
            if (fileBytes % (1024 * 1024) < read) {
              // Report only bytes beyond the prefix the caller already counted.
              onProgress(if (resumed) fileBytes else (fileBytes - existingBytes).coerceAtLeast(0L))
            }
          }
        }
      }
      // The final count comes from the file on disk, minus the prefix the caller already counted,
      // and is never negative.
      val verifiedDownloaded = (part.length() - existingBytes).coerceAtLeast(0L)
      onProgress(verifiedDownloaded)
      verifiedDownloaded
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Resolves the path canonically and requires it to lie strictly below root. Paths that resolve
   * outside the directory, and root itself, are rejected.
   */
  private fun safeChild(root: File, relativePath: String): File {
    val child = File(root, relativePath).canonicalFile
    require(child.path.startsWith(root.canonicalPath + File.separator)) { "Unsafe model path" }
    return child
  }

  /**
   * Any exception, such as an unsafe path or a read error, counts as a mismatch.
   */
  private fun installedModelMatches(directory: File, model: EdgeModelDefinition): Boolean =
    model.files.all { expected ->
      runCatching {
        val candidate = safeChild(directory, expected.path)
        candidate.isFile &&
          candidate.length() == expected.sizeBytes &&
          sha256(candidate) == expected.sha256
      }.getOrDefault(false)
    }

  /**
   * Checks only existence and length, with no hashing, so it stays cheap inside the activation
   * lock.
   */
  private fun installedModelHasExpectedSizes(directory: File, model: EdgeModelDefinition): Boolean =
    model.files.all { expected ->
      val candidate = runCatching { safeChild(directory, expected.path) }.getOrNull()
      candidate != null && candidate.isFile && candidate.length() == expected.sizeBytes
    }

  /**
   * A missing stored value reads as 0, so a job queued with generation 0 matches while nothing is
   * stored.
   */
  private fun isCurrentGeneration(expected: Long): Boolean =
    applicationContext
      .getSharedPreferences("driver_edge_models", Context.MODE_PRIVATE)
      .getLong("clearGeneration", 0L) == expected

  /**
   * The channel is created on every progress update. Progress of 0 or less shows an indeterminate
   * bar.
   */
  private fun foregroundInfo(progress: Int): ForegroundInfo {
    val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "端侧模型下载", NotificationManager.IMPORTANCE_LOW),
    )
    val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("正在下载端侧模型")
      .setContentText("下载进度 $progress%")
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setProgress(100, progress, progress <= 0)
      .build()
    return ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
  }

  /**
   * Error text is capped at 500 characters in the output data.
   */
  private fun failure(message: String): Result =
    Result.failure(workDataOf("error" to message.take(500)))

  companion object {
    const val INPUT_MANIFEST_URL = "manifestUrl"
    const val INPUT_KNOWLEDGE_MANIFEST_URL = "knowledgeManifestUrl"
    const val INPUT_MODEL_ID = "modelId"
    const val INPUT_MODEL_VERSION = "modelVersion"
    const val INPUT_CLEAR_GENERATION = "clearGeneration"
    private const val CHANNEL_ID = "driver.edge-model-download"
    private const val NOTIFICATION_ID = 4402

    // Streams the file through SHA-256 and returns lowercase two-digit hex per byte. Manifest
    // hashes are compared against this string.
    internal fun sha256(file: File): String {
      val digest = MessageDigest.getInstance("SHA-256")
      file.inputStream().buffered().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) {
            break
          }
          digest.update(buffer, 0, read)
        }
      }
      return digest.digest().joinToString("") { "%02x".format(it) }
    }
  }
}
