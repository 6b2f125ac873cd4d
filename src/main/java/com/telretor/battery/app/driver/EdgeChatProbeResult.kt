/*
 * Holds the result of a probe: whether edge chat is available, the schema and runtime versions,
 * and an optional reason.
 */
package com.telretor.battery.app.driver

data class EdgeChatProbeResult(
    val available: Boolean,
    val schemaVersion: String = EdgeChatProtocol.VERSION,
    val runtimeVersion: String? = null,
    val reason: String? = null,
)
