/*
 * Defaults keep a platform off, at zero rollout and emergency-disabled.
 */
package com.telretor.battery.app.driver

data class EdgeChatPlatformConfig(
    val enabled: Boolean = false,
    val rolloutPercent: Int = 0,
    val emergencyDisabled: Boolean = true,
)
