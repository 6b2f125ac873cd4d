/*
 * Drives a native chat runtime over JSON strings. probe checks that the library answers with the
 * expected schema and runtime versions, and ensureLoaded relies on it before unloading and loading
 * a model. generate runs one request at a time and streams parsed events to the caller, while
 * cancel uses the run id that generate publishes. The engine's shared state is loadedModel,
 * activeRunId and the generating flag.
 */
package com.telretor.battery.app.driver

import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class JniEdgeChatEngine {
    /**
     * Descriptor of the model whose native load last succeeded. Null before any load, after
     * unload, and after a failed load.
     */
    @Volatile
    private var loadedModel: InstalledEdgeModel? = null

    /**
     * Set only while generate runs, so cancel on another thread can name the run to stop.
     */
    @Volatile
    private var activeRunId: String? = null
    /**
     * Allows only one generate call at a time, using compareAndSet.
     */
    private val generating = AtomicBoolean(false)

    fun probe(): EdgeChatProbeResult {
        // Every external call would throw without the library, so this reports unavailable up
        // front.
        if (!libraryLoaded) {
            return EdgeChatProbeResult(false, reason = "MNN 3.5.0 edge_chat native library is not packaged")
        }
        return try {
            val response = JSONObject(nativeProbeJson(EdgeChatProtocol.probeRequest()))
            val schemaVersion = response.optString("schemaVersion", "")
            val runtimeVersion = response.optJSONObject("runtime")
                ?.optString("version", "")
                .orEmpty()
            val reason = response.optString("reason", "").ifBlank { null }
            // All four checks must pass. For example, a runtime version of "3.4.0" with ok and
            // available both true still gives false.
            EdgeChatProbeResult(
                available = response.optBoolean("ok", false) &&
                    response.optBoolean("available", false) &&
                    schemaVersion == EdgeChatProtocol.VERSION &&
                    runtimeVersion == SUPPORTED_MNN_VERSION,
                schemaVersion = schemaVersion,
                runtimeVersion = runtimeVersion,
                reason = reason,
            )
        } catch (error: Throwable) {
            // Catches both JSON parse errors and native throwables.
            EdgeChatProbeResult(false, reason = error.message ?: "Native probe failed")
        }
    }

    fun ensureLoaded(model: InstalledEdgeModel): Result<Unit> {
        val currentModel = loadedModel
        // A matching descriptor skips the probe and the native reload.
        if (currentModel != null && sameRuntimeDescriptor(currentModel, model)) {
            return Result.success(Unit)
        }
        val probeResult = probe()
        if (!probeResult.available) {
            return Result.failure(IllegalStateException(probeResult.reason ?: "Edge engine unavailable"))
        }
        // Cleared before the native calls, so a failure partway through leaves no model marked as
        // loaded.
        loadedModel = null
        return try {
            nativeUnload()
            val response = JSONObject(nativeLoadJson(EdgeChatProtocol.loadRequest(model)))
            // A load counts only when the schema matches, ok is true and status is "loaded".
            if (response.optString("schemaVersion") != EdgeChatProtocol.VERSION ||
                !response.optBoolean("ok", false) ||
                response.optString("status") != "loaded"
            ) {
                throw IllegalStateException(
                    response.optJSONObject("error")?.optString("message", "Unable to load edge model")
                        ?: "Unable to load edge model",
                )
            }
            loadedModel = model
            Result.success(Unit)
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /**
     * Canonical paths let two spellings of the same directory match. The files list is not
     * compared.
     */
    private fun sameRuntimeDescriptor(current: InstalledEdgeModel, next: InstalledEdgeModel): Boolean {
        return try {
            current.id == next.id &&
                current.activationId == next.activationId &&
                current.modelVersion == next.modelVersion &&
                current.runtimeVersion == next.runtimeVersion &&
                current.directory.canonicalPath == next.directory.canonicalPath &&
                current.knowledgePackPath?.canonicalPath == next.knowledgePackPath?.canonicalPath &&
                current.contextTokens == next.contextTokens &&
                current.maxOutputTokens == next.maxOutputTokens &&
                current.tier == next.tier
        } catch (_: Throwable) {
            // canonicalPath can throw IOException. Any such error counts as a mismatch and forces
            // a reload.
            false
        }
    }

    fun generate(requestJson: String, onEvent: (JSONObject) -> Unit): Result<Unit> {
        if (!libraryLoaded) return Result.failure(IllegalStateException("Edge engine unavailable"))
        // A second concurrent call fails at once instead of waiting.
        if (!generating.compareAndSet(false, true)) {
            return Result.failure(IllegalStateException("Edge generation already in progress"))
        }
        return try {
            val request = JSONObject(requestJson)
            val runId = request.optString("runId", "")
            // A blank runId is rejected because cancel needs it to address the run.
            if (runId.isBlank()) throw IllegalArgumentException("runId is required")
            activeRunId = runId
            // Blocks until the native run ends. Each event string is parsed by
            // EdgeChatProtocol.event before it reaches onEvent.
            val status = nativeGenerateJson(requestJson) { eventJson ->
                onEvent(EdgeChatProtocol.event(eventJson))
            }
            // Any nonzero native status is turned into a failure.
            if (status != 0) {
                throw IllegalStateException("Edge generation failed with code $status")
            }
            Result.success(Unit)
        } catch (error: Throwable) {
            Result.failure(error)
        } finally {
            // The finally block resets both fields even after a throw, so later generate calls are
            // not blocked.
            activeRunId = null
            generating.set(false)
        }
    }

    fun cancel() {
        val runId = activeRunId
        // Does nothing unless a run is active, and native errors are swallowed.
        if (libraryLoaded && generating.get() && runId != null) {
            runCatching { nativeCancel(runId) }
        }
    }

    fun unload() {
        if (libraryLoaded) {
            runCatching { nativeUnload() }
        }
        // Cleared even if nativeUnload failed, so the next ensureLoaded reloads.
        loadedModel = null
    }

    private external fun nativeVersion(): String
    private external fun nativeProbeJson(requestJson: String): String
    private external fun nativeLoadJson(requestJson: String): String
    private external fun nativeGenerateJson(
        requestJson: String,
        callback: NativeEventCallback,
    ): Int
    private external fun nativeCancel(runId: String): Int
    private external fun nativeUnload()

    private fun interface NativeEventCallback {
        fun onEvent(eventJson: String)
    }

    companion object {
        private const val SUPPORTED_MNN_VERSION = "3.5.0"

        // False when the native library is missing or fails to load.
        private val libraryLoaded: Boolean = runCatching {
            // Runs once, when the companion object is initialized.
            System.loadLibrary("edge_chat")
        }.isSuccess
    }
}
