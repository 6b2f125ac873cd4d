/*
 * Runs as a WorkManager job that takes a model id and asks BundledVoiceModelInstaller to install
 * that model. It reports the outcome in the output Data under a status key: ready with the id and
 * version, notBundled when the installer returns null, or failed with an error code and message.
 */
package com.telretor.battery.app.driver

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject

/** Installs the bundled local voice model and reports its id and version. */
class BundledVoiceModelInstallWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {

    /**
     * A missing model id fails at once, before the installer is called.
     */
    override fun doWork(): Result {
        val modelId = inputData.getString(INPUT_MODEL_ID) ?: return Result.failure(
            errorData("missing_model_id", "缺少语音模型 ID"),
        )
        return try {
            val model = BundledVoiceModelInstaller.ensureInstalled(
                applicationContext,
                modelId,
            ) ?: return Result.success(
                Data.Builder().putString(OUTPUT_STATUS, "notBundled").build(),
            )
            Log.i(LOG_TAG, JSONObject(mapOf(
                "event" to "voiceModelBundledReady",
                "modelId" to model.id,
                "modelVersion" to model.version,
            )).toString())
            Result.success(Data.Builder()
                .putString(OUTPUT_STATUS, "ready")
                .putString(OUTPUT_MODEL_ID, model.id)
                .putString(OUTPUT_MODEL_VERSION, model.version)
                .build())
        } catch (exc: Exception) {
            // Failure is returned rather than retry, and only the exception's class name is
            // reported.
            Result.failure(errorData("bundled_install_failed", exc.javaClass.simpleName))
        }
    }

    /**
     * Messages are cut to 500 characters.
     */
    private fun errorData(code: String, message: String): Data = Data.Builder()
        .putString(OUTPUT_STATUS, "failed")
        .putString(OUTPUT_ERROR_CODE, code)
        .putString(OUTPUT_ERROR, message.take(500))
        .build()

    companion object {
        // Input and output share the key modelId, so the caller reads the installed id back under
        // the key it sent.
        const val INPUT_MODEL_ID = "modelId"
        const val OUTPUT_STATUS = "status"
        const val OUTPUT_MODEL_ID = "modelId"
        const val OUTPUT_MODEL_VERSION = "modelVersion"
        const val OUTPUT_ERROR_CODE = "errorCode"
        const val OUTPUT_ERROR = "error"
        private const val LOG_TAG = "DriverVoiceModel"
    }
}
