/*
 * Installs the speech model shipped in the app's assets into no-backup storage and reports the
 * bundled version. ensureInstalled first asks SherpaSecondPassModelStore for an installed copy and
 * keeps it when allowed. Otherwise it copies each asset into a random staging folder, checks the
 * staged model, and promote swaps it in as current while keeping the old one as previous. Copy,
 * check and promotion errors are thrown to the caller.
 */
package com.telretor.battery.app.driver

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject

object BundledVoiceModelInstaller {
  private const val ASSET_DIRECTORY = "sherpa_voice/paraformer_second_pass"
  const val MODEL_ID = "sherpa-onnx-paraformer-zh-small-2024-03-09"
  private val assetFiles = listOf("manifest.json", "model.int8.onnx", "tokens.txt")

  fun contains(modelId: String): Boolean = modelId == MODEL_ID

  /**
   * Returns the manifest's modelVersion only when the manifest names this same modelId and the
   * value is exactly 40 hex characters. Any read or parse error, or an unknown id, yields null.
   */
  fun bundledVersion(context: Context, modelId: String): String? {
    if (!contains(modelId)) {
      return null
    }
    return runCatching {
      context.assets.open("$ASSET_DIRECTORY/manifest.json").bufferedReader().use { reader ->
        val manifest = JSONObject(reader.readText())
        if (manifest.optString("modelId") == modelId) {
          manifest.optString("modelVersion")
        } else {
          null
        }
      }
    }.getOrNull()?.takeIf { it.matches(Regex("^[A-Fa-f0-9]{40}$")) }
  }

  fun ensureInstalled(
    context: Context,
    modelId: String,
    requiredVersion: String? = null,
  ): SherpaSecondPassModel? {
    if (!contains(modelId)) {
      return null
    }

    val modelRoot = File(context.noBackupFilesDir, SherpaSecondPassModelStore.ROOT_DIRECTORY)
    modelRoot.mkdirs()
    val installed = runCatching { SherpaSecondPassModelStore.resolve(modelRoot, modelId) }.getOrNull()
    // Example: installed A, required B and bundled B falls through and reinstalls. Bundled C or
    // null returns A.
    val bundledVersion = bundledVersion(context, modelId)
    // Keep the installed model unless the bundled copy is exactly the required version.
    if (
      installed != null &&
        (requiredVersion == null ||
          installed.version == requiredVersion ||
          bundledVersion != requiredVersion)
    ) {
      return installed
    }

    val target = File(modelRoot, VoiceModelManager.safeName(modelId))
    target.mkdirs()
    // The random name keeps separate installs apart. The finally block deletes it only if promote
    // did not move it.
    val staging = File(target, ".bundled-${UUID.randomUUID()}")
    staging.mkdirs()
    try {
      for (fileName in assetFiles) {
        val destination = File(staging, fileName)
        context.assets.open("$ASSET_DIRECTORY/$fileName").buffered().use { input ->
          destination.outputStream().buffered().use { output -> input.copyTo(output) }
        }
      }
      val model = SherpaSecondPassModelStore.resolveDirectory(staging, modelId)
        ?: error("Bundled voice model is incomplete")
      // When a requiredVersion is given, a staged model of any other version is discarded and
      // never promoted.
      if (requiredVersion != null && model.version != requiredVersion) {
        error("Bundled voice model version does not match the selected remote version")
      }
      promote(target, staging)
      return SherpaSecondPassModelStore.resolve(modelRoot, modelId) ?: model
    } finally {
      if (staging.exists()) {
        staging.deleteRecursively()
      }
    }
  }

  /**
   * Moves staging to current and the old current to previous, after clearing an older previous. On
   * success, previous stays as a backup.
   */
  private fun promote(modelRoot: File, staging: File) {
    val current = File(modelRoot, "current")
    val previous = File(modelRoot, "previous")
    if (previous.exists() && !previous.deleteRecursively()) {
      error("Unable to clear previous voice model")
    }
    if (current.exists() && !current.renameTo(previous)) {
      error("Unable to preserve current voice model")
    }
    if (staging.renameTo(current)) {
      return
    }
    // Activation failed: restore the model that was active before.
    if (previous.exists()) {
      previous.renameTo(current)
    }
    error("Unable to activate bundled voice model")
  }
}
