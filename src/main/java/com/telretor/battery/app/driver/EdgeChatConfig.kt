/*
 * Holds edge chat settings whose defaults leave the feature off on both platforms.
 */
package com.telretor.battery.app.driver

data class EdgeChatConfig(
    val enabled: Boolean = false,
    val routingMode: String = "localFirst",
    val modelManifestUrl: String? = null,
    val knowledgeManifestUrl: String? = null,
    val liteModelId: String = "qwen3-0.6b-mnn",
    val qualityModelId: String = "qwen3-1.7b-mnn",
    val requireCloudContextConsent: Boolean = true,
    val supportsLocalHistorySnapshot: Boolean = false,
    val android: EdgeChatPlatformConfig = EdgeChatPlatformConfig(),
    val ios: EdgeChatPlatformConfig = EdgeChatPlatformConfig(),
) {
    /**
     * Android is on only when the global and Android switches are set, emergencyDisabled is false
     * and rolloutPercent is above zero.
     */
    fun enabledForAndroid(): Boolean =
        enabled &&
            android.enabled &&
            !android.emergencyDisabled &&
            android.rolloutPercent > 0
}
