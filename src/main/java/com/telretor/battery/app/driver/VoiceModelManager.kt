/*
 * Decides whether this device should get the second-pass voice model and schedules WorkManager
 * jobs to deliver it. reconcile checks config flags and a stable rollout key, then enqueues a
 * bundled install, a manifest download, or the install with the download chained after it. All of
 * these run under one unique name derived from safeName(modelId) with KEEP, so repeated calls do
 * not replace unfinished work. rollback swaps the current and previous model directories under
 * noBackupFilesDir by renaming them.
 */
package com.telretor.battery.app.driver

import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

class VoiceModelManager(context: Context) {
    private val appContext = context.applicationContext
    private val workManager = WorkManager.getInstance(appContext)

    /** Starts the model delivery work allowed by config and stable rollout. */
    fun reconcile(
        config: VoiceRecognitionConfig,
        rolloutKey: String = ""
    ): UUID? {
        // A null result means nothing was scheduled.
        if (!config.enabled || config.emergencyDisabled ||
            !config.secondPassEnabled || config.rolloutPercent <= 0
        ) return null
        // A blank rolloutKey falls back to ANDROID_ID, then to the package name, so the same
        // device gets the same enrollment decision each time.
        val stableKey = rolloutKey.ifBlank {
            Settings.Secure.getString(
                appContext.contentResolver,
                Settings.Secure.ANDROID_ID
            ).orEmpty().ifBlank { appContext.packageName }
        }
        if (!StableVoiceRollout.isEnrolled(stableKey, config.rolloutPercent)) {
            return null
        }
        val bundledInstall = BundledVoiceModelInstaller.contains(config.modelId)
        val manifestUrl = config.modelManifestUrl
        // With no bundled copy and no manifest there is nothing to deliver.
        if (!bundledInstall && manifestUrl == null) return null
        // A manifest URL outside the allowed delivery path throws IllegalArgumentException instead
        // of returning null.
        require(
            manifestUrl == null ||
                VoiceAssetUrlPolicy.isConfigMirrorManifest(manifestUrl)
        ) { "Voice model manifest must use the configuration-service delivery path" }
        // The bundled install needs no network, so it only waits for enough storage and battery.
        val bundledWork = if (bundledInstall) {
            OneTimeWorkRequestBuilder<BundledVoiceModelInstallWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .setInputData(
                    Data.Builder()
                        .putString("modelId", config.modelId)
                        .build()
                )
                .addTag(WORK_TAG)
                .addTag("voice-model-bundled-${config.modelId}")
                .build()
        } else null
        if (manifestUrl == null) {
            // This cannot fail, because a null manifestUrl reaches this point only when
            // bundledInstall is true.
            val work = checkNotNull(bundledWork)
            workManager.enqueueUniqueWork(
                "voice-model-${safeName(config.modelId)}",
                ExistingWorkPolicy.KEEP,
                work
            )
            return work.id
        }

        // The download waits for an unmetered network, and its retries back off exponentially
        // starting at 30 seconds.
        val request = OneTimeWorkRequestBuilder<VoiceModelDownloadWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresStorageNotLow(true)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                DOWNLOAD_BACKOFF_SECONDS,
                TimeUnit.SECONDS
            )
            .setInputData(
                Data.Builder()
                    .putString("manifestUrl", manifestUrl)
                    .putString("modelId", config.modelId)
                    .build()
            )
            .addTag(WORK_TAG)
            .addTag("voice-model-${config.modelId}")
            .build()
        Log.i(
            LOG_TAG,
            JSONObject(
                mapOf(
                    "event" to "voiceModelDownloadScheduled",
                    "modelId" to config.modelId,
                    "workId" to request.id.toString(),
                    "bundledBaseline" to bundledInstall
                )
            ).toString()
        )
        // WorkManager starts the download only after the bundled install succeeds.
        if (bundledWork != null) {
            workManager
                .beginUniqueWork(
                    "voice-model-${safeName(config.modelId)}",
                    ExistingWorkPolicy.KEEP,
                    bundledWork
                )
                .then(request)
                .enqueue()
        } else {
            workManager.enqueueUniqueWork(
                "voice-model-${safeName(config.modelId)}",
                ExistingWorkPolicy.KEEP,
                request
            )
        }
        // Only the download request's ID is returned, never the bundled one's.
        return request.id
    }

    /** Restores the previous model for the specified model ID. */
    fun rollback(modelId: String): Boolean {
        val root = File(
            File(appContext.noBackupFilesDir, SherpaSecondPassModelStore.ROOT_DIRECTORY),
            safeName(modelId)
        )
        val current = File(root, "current")
        val previous = File(root, "previous")
        // Returns false when there is no earlier version to restore.
        if (!previous.isDirectory) return false
        // The current model is renamed to a timestamped name rather than deleted, so it can be put
        // back if promoting the previous one fails.
        val displaced = File(root, ".failed-${System.currentTimeMillis()}")
        if (current.exists() && !current.renameTo(displaced)) return false
        if (!previous.renameTo(current)) {
            // Restores the displaced model so current is not left empty after a failed swap.
            if (displaced.exists()) displaced.renameTo(current)
            return false
        }
        // The old model is deleted only after a successful swap. Because previous has become
        // current, a second rollback returns false.
        displaced.deleteRecursively()
        return true
    }

    companion object {
        private const val WORK_TAG = "voice-model-download"
        private const val LOG_TAG = "DriverVoiceModel"
        private const val DOWNLOAD_BACKOFF_SECONDS = 30L

        /**
         * Every character outside letters, digits, dot, underscore and hyphen becomes an
         * underscore, so "zh/cn v2" gives "zh_cn_v2", which is safe as a single directory name or
         * work name.
         */
        internal fun safeName(value: String): String =
            value.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
