/*
 * Decides the gate from a model's tier and id and the stored record. A model that is neither of
 * the quality tier nor the configured quality model is Allowed. A missing record, or one whose
 * scope key differs, means Required. Otherwise the record's passed flag picks Allowed or Blocked.
 */
package com.telretor.battery.app.driver

object EdgeQualityBenchmarkPolicy {
    const val ERROR_UNKNOWN = "benchmark_failed"

    fun requiresBenchmark(modelTier: String, modelId: String, configuredQualityModelId: String): Boolean {
        return modelTier == "quality" || modelId == configuredQualityModelId
    }

    fun evaluate(
        modelTier: String,
        modelId: String,
        configuredQualityModelId: String,
        scope: EdgeQualityBenchmarkScope,
        record: EdgeQualityBenchmarkRecord?
    ): EdgeQualityBenchmarkGate {
        if (!requiresBenchmark(modelTier, modelId, configuredQualityModelId)) return EdgeQualityBenchmarkGate.Allowed
        if (record == null || record.scopeKey != scope.key) return EdgeQualityBenchmarkGate.Required
        return if (record.passed) {
            EdgeQualityBenchmarkGate.Allowed
        } else {
            EdgeQualityBenchmarkGate.Blocked(record.errorCode.ifBlank { ERROR_UNKNOWN })
        }
    }
}
