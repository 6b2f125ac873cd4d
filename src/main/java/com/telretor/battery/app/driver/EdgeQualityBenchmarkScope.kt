/*
 * Identifies the conditions a benchmark ran under and reduces them to a single key, which the
 * store compares against saved results.
 */
package com.telretor.battery.app.driver

data class EdgeQualityBenchmarkScope(
    val modelId: String,
    val modelVersion: String,
    val runtimeVersion: String,
    val appVersionCode: Long,
    val appVersionName: String,
    val appInstallMarker: Long,
    val deviceFingerprint: String,
) {
    /**
     * Fields are joined with a NUL separator before sha256(), so neighbouring values such as
     * "ab","c" and "a","bc" produce different joined strings.
     */
    val key: String
        get() =
            listOf(
                SCOPE_VERSION,
                modelId,
                modelVersion,
                runtimeVersion,
                appVersionCode.toString(),
                appVersionName,
                appInstallMarker.toString(),
                deviceFingerprint,
            ).joinToString(separator = "\u0000").sha256()

    private companion object {
        const val SCOPE_VERSION = "edge-quality-benchmark-v1"
    }
}
