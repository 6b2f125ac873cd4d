/*
 * Holds immutable voice-recognition settings, mostly millisecond timings, and derives whether a
 * second pass may run.
 */
package com.telretor.battery.app.driver

data class VoiceRecognitionConfig(
    val enabled: Boolean = true,
    val emergencyDisabled: Boolean = false,
    val preRollMs: Int = 800,
    val vadSilenceMs: Int = 1500,
    val tailPaddingMs: Int = 200,
    val noInputTimeoutMs: Int = 8_000,
    val absoluteTimeoutMs: Int = 30_000,
    val secondPassEnabled: Boolean = true,
    val secondPassTimeoutMs: Int = 1_500,
    val rolloutPercent: Int = 5,
    val modelManifestUrl: String? = null,
    val modelId: String = "sherpa-onnx-paraformer-zh-small-2024-03-09"
) {
    /**
     * Recomputed on each read and true only if every check holds, so the defaults give false until
     * modelManifestUrl is set, and any rolloutPercent of 0 or less disables it.
     */
    val secondPassAvailable: Boolean
        get() = enabled &&
            !emergencyDisabled &&
            secondPassEnabled &&
            rolloutPercent > 0 &&
            modelManifestUrl != null
}
