/*
 * Decides whether an installed edge model may be used, and runs a short generation benchmark when
 * the policy demands one. gate only reads the stored record for the model's current scope.
 * runIfRequired holds a lock and re-evaluates. When a benchmark is needed, it writes an interim
 * failed record, loads the model, streams a smoke request and stores a pass or failure record with
 * latency and peak memory. The scope ties each record to model, runtime, app build and device. On
 * failure the engine is unloaded; on success the model stays loaded.
 */
package com.telretor.battery.app.driver

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import java.util.UUID
import kotlin.math.max

class EdgeQualityBenchmarkCoordinator(
    context: Context,
    private val engine: JniEdgeChatEngine,
    private val store: EdgeQualityBenchmarkStore = EdgeQualityBenchmarkStore(context)
) {
    private val appContext = context.applicationContext
    /**
     * Serializes runIfRequired so concurrent callers run one benchmark at a time; a caller that
     * waited re-reads the record the earlier run wrote.
     */
    private val benchmarkLock = Any()

    /**
     * Takes no lock, so while a benchmark is running it sees the interim record and returns
     * Blocked("interrupted").
     */
    fun gate(model: InstalledEdgeModel, configuredQualityModelId: String): EdgeQualityBenchmarkGate {
        val scope = scope(model)
        return EdgeQualityBenchmarkPolicy.evaluate(
            modelTier = model.tier,
            modelId = model.id,
            configuredQualityModelId = configuredQualityModelId,
            scope = scope,
            record = store.read(scope)
        )
    }

    /**
     * Allowed returns at once. Blocked returns unless retryFailed is true. Required, or a retried
     * Blocked, runs the benchmark and yields Allowed on success or Blocked with the failure code.
     */
    fun runIfRequired(
        model: InstalledEdgeModel,
        configuredQualityModelId: String,
        retryFailed: Boolean = false
    ): EdgeQualityBenchmarkGate = synchronized(benchmarkLock) {
        val scope = scope(model)
        val existing = EdgeQualityBenchmarkPolicy.evaluate(
            modelTier = model.tier,
            modelId = model.id,
            configuredQualityModelId = configuredQualityModelId,
            scope = scope,
            record = store.read(scope)
        )
        if (existing is EdgeQualityBenchmarkGate.Allowed) {
            return@synchronized existing
        }
        if (existing is EdgeQualityBenchmarkGate.Blocked && !retryFailed) {
            return@synchronized existing
        }
        if (!EdgeQualityBenchmarkPolicy.requiresBenchmark(
                modelTier = model.tier,
                modelId = model.id,
                configuredQualityModelId = configuredQualityModelId
            )
        ) {
            return@synchronized EdgeQualityBenchmarkGate.Allowed
        }

        // Recorded up front so a crash mid-benchmark leaves a failed record behind.
        persist(scope, passed = false, latencyMs = 0L, peakPssKb = processMemoryKb(), errorCode = ERROR_INTERRUPTED)
        val startedAt = SystemClock.elapsedRealtime()
        var peakPssKb = processMemoryKb()
        var sawDelta = false
        var sawCompleted = false
        var failureCode: String? = null

        val load = engine.ensureLoaded(model)
        if (load.isFailure) {
            engine.unload()
            return@synchronized finishFailure(scope, startedAt, peakPssKb, ERROR_LOAD)
        }

        val request = EdgeChatProtocol.smokeBenchmarkRequest(
            runId = "benchmark-${UUID.randomUUID()}",
            model = model,
            maxOutputTokens = BENCHMARK_OUTPUT_TOKENS
        )
        // Every streamed event samples process PSS, so peakPssKb tracks the highest value seen
        // during generation, not only at start and end.
        val generation = engine.generate(request) { event ->
            peakPssKb = max(peakPssKb, processMemoryKb())
            // A delta counts only if its text is non-empty; a completed event with non-empty
            // content also counts, so one completed event carrying text is enough to pass.
            when (event.optString("type")) {
                "delta" -> sawDelta = sawDelta || event.optString("delta").isNotEmpty()
                "completed" -> {
                    sawCompleted = true
                    sawDelta = sawDelta || event.optString("content").isNotEmpty()
                }
                "error" -> {
                    val error = event.optJSONObject("error")
                    // A missing error object or a blank code falls back to generation_failed, so
                    // any error event marks the run failed.
                    failureCode = error?.optString("code").orEmpty().ifBlank { ERROR_GENERATION }
                }
            }
        }
        peakPssKb = max(peakPssKb, processMemoryKb())

        // An error event's code wins, then a failed generate call, then no completed event, then
        // empty_output. For example, if generate succeeds and completed arrives with empty content
        // and no non-empty delta, the code is empty_output.
        if (generation.isFailure || failureCode != null || !sawDelta || !sawCompleted) {
            engine.unload()
            val code = failureCode
                ?: if (generation.isFailure) ERROR_GENERATION
                else if (!sawCompleted) ERROR_NO_COMPLETION
                else ERROR_EMPTY_OUTPUT
            return@synchronized finishFailure(scope, startedAt, peakPssKb, code)
        }

        // Covers load plus generation, measured on the monotonic clock and clamped at zero.
        val latencyMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
        persist(scope, passed = true, latencyMs = latencyMs, peakPssKb = peakPssKb, errorCode = ERROR_NONE)
        EdgeQualityBenchmarkGate.Allowed
    }

    fun clear() = store.clear()

    private fun finishFailure(
        scope: EdgeQualityBenchmarkScope,
        startedAt: Long,
        peakPssKb: Long,
        errorCode: String
    ): EdgeQualityBenchmarkGate.Blocked {
        // Cuts codes to 80 characters and turns a blank code into benchmark_failed; the same value
        // is stored and returned.
        val safeCode = errorCode.take(80).ifBlank { EdgeQualityBenchmarkPolicy.ERROR_UNKNOWN }
        persist(
            scope = scope,
            passed = false,
            latencyMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L),
            peakPssKb = peakPssKb,
            errorCode = safeCode
        )
        return EdgeQualityBenchmarkGate.Blocked(safeCode)
    }

    private fun persist(
        scope: EdgeQualityBenchmarkScope,
        passed: Boolean,
        latencyMs: Long,
        peakPssKb: Long,
        errorCode: String
    ) {
        store.write(
            EdgeQualityBenchmarkRecord(
                scopeKey = scope.key,
                passed = passed,
                latencyMs = latencyMs,
                memoryKb = peakPssKb,
                errorCode = errorCode,
                completedAtMs = System.currentTimeMillis()
            )
        )
    }

    /**
     * Builds the identity a record must match: model id and versions, app version, the app's last
     * update time (0 when the package lookup fails), and a SHA-256 of device properties. Those
     * properties are joined with NUL separators and include total RAM in whole MiB, so a change in
     * any one gives a different fingerprint.
     */
    private fun scope(model: InstalledEdgeModel): EdgeQualityBenchmarkScope {
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
        val deviceIdentity = listOf(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE,
            Build.FINGERPRINT,
            Build.VERSION.SDK_INT.toString(),
            Build.SUPPORTED_ABIS.joinToString(","),
            (memoryInfo.totalMem / (1024L * 1024L)).toString()
        ).joinToString("\u0000")
        val packageInfo = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        }.getOrNull()
        return EdgeQualityBenchmarkScope(
            modelId = model.id,
            modelVersion = model.modelVersion,
            runtimeVersion = model.runtimeVersion,
            appVersionCode = 47L,
            appVersionName = "0.1.46",
            appInstallMarker = packageInfo?.lastUpdateTime ?: 0L,
            deviceFingerprint = deviceIdentity.sha256()
        )
    }

    /**
     * Reports PSS in kilobytes for this process; a negative value clamps to 0 and any exception
     * yields 0, so memory sampling never aborts a benchmark.
     */
    private fun processMemoryKb(): Long = runCatching { Debug.getPss().coerceAtLeast(0L) }.getOrDefault(0L)

    companion object {
        const val ERROR_NONE = "none"
        const val ERROR_INTERRUPTED = "interrupted"
        const val ERROR_LOAD = "load_failed"
        const val ERROR_GENERATION = "generation_failed"
        const val ERROR_EMPTY_OUTPUT = "empty_output"
        const val ERROR_NO_COMPLETION = "missing_completion"
        // Caps the smoke request's output so the benchmark stays short.
        const val BENCHMARK_OUTPUT_TOKENS = 32
    }
}
