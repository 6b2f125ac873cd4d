/*
 * Fetches a knowledge pack manifest, checks its schema and that the file URL sits on the
 * manifest's mirror, and returns the installed pack's id, version, locale and file.
 * installBlocking keeps a target whose size and SHA-256 already match. Otherwise it streams the
 * download into a .part file beside the target, verifies size and digest, and only then moves it
 * into place. It blocks the calling thread and throws on any failed check, HTTP error or
 * cancellation.
 */
package com.telretor.battery.app.driver

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Installs the knowledge pack that an edge model reads beside its weights. The manifest names one
 * file: {"schemaVersion":1,"id","version","locale","file":{"path","url","sizeBytes","sha256"}},
 * served by the same configuration-service mirror as the model files.
 */
internal class EdgeKnowledgeManager(context: Context) {
  private val root = File(context.applicationContext.noBackupFilesDir, "edge-chat/knowledge")

  fun installBlocking(manifestUrl: String, shouldContinue: () -> Boolean): InstalledEdgeKnowledgePack {
    val manifest = JSONObject(EdgeModelManager.fetchTextBlocking(manifestUrl))
    require(manifest.optInt("schemaVersion") == 1) { "Unsupported knowledge manifest schema" }
    val id = manifest.getString("id")
    val version = manifest.getString("version")
    val locale = manifest.getString("locale")
    val file = manifest.getJSONObject("file")
    val url = file.getString("url")
    require(EdgeAssetUrlPolicy.isConfigMirrorFile(manifestUrl, url)) {
      "Knowledge packs must be served by the configuration-service mirror"
    }
    val sizeBytes = file.getLong("sizeBytes")
    val sha256 = file.getString("sha256").lowercase()
    val directory = File(root, "${EdgeModelManager.safeName(id)}/${EdgeModelManager.safeName(version)}")
    val target = File(directory, EdgeModelManager.safeName(file.getString("path")))
    // A verified copy from an earlier install is kept as it is.
    if (!(target.isFile && target.length() == sizeBytes && EdgeModelDownloadWorker.sha256(target) == sha256)) {
      directory.mkdirs()
      // A .part file left by an interrupted run is truncated when outputStream reopens it, so a
      // retry starts from an empty file.
      val part = File(directory, "${target.name}.part")
      val connection = EdgeAssetHttp.openGet(url, EdgeModelManager.CONNECT_TIMEOUT_MS, EdgeModelManager.READ_TIMEOUT_MS)
      try {
        val status = connection.responseCode
        check(status == 200) { "知识包下载失败（HTTP $status）" }
        part.outputStream().buffered().use { output ->
          connection.inputStream.buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0L
            while (true) {
              // shouldContinue is checked before every read, so a cancel stops the download within
              // one buffer.
              check(shouldContinue()) { "知识包下载已取消" }
              val read = input.read(buffer)
              if (read < 0) break
              total += read
              // Stops as soon as the stream passes the manifest size; a body that ends short is
              // caught by the length check after the loop.
              require(total <= sizeBytes) { "知识包超过清单大小" }
              output.write(buffer, 0, read)
            }
          }
        }
      } finally {
        connection.disconnect()
      }
      require(part.length() == sizeBytes && EdgeModelDownloadWorker.sha256(part) == sha256) { "知识包校验失败" }
      // File.renameTo may not replace an existing file, so a target that failed the earlier check
      // is deleted first.
      if (target.exists()) check(target.delete())
      check(part.renameTo(target)) { "无法提交知识包" }
    }
    return InstalledEdgeKnowledgePack(id = id, version = version, locale = locale, file = target)
  }
}
