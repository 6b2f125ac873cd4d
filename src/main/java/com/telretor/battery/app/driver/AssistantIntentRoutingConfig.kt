package com.telretor.battery.app.driver

/** Routing hints controlling whether a request asks for an AI decision. */
internal data class AssistantIntentRoutingConfig(
    val mode: String = "keyword",
    val emergencyDisabled: Boolean = false,
    val catalogVersion: String = "",
) {
    /** True only when the mode is shadow or semantic and routing is not emergency-disabled. */
    val requestsSemanticDecision: Boolean
        get() = mode in setOf("shadow", "semantic") && !emergencyDisabled
}
