/*
 * Immutable result of one assistant turn as built by AssistantDecisionJson; capabilityId may be
 * null.
 */
package com.telretor.battery.app.driver

data class AssistantDecision(
    val schemaVersion: String,
    val decisionId: String,
    val clientTurnId: String,
    val catalogVersion: String,
    val outcome: String,
    val capabilityId: String?,
    val candidateCapabilityIds: List<String>,
    val arguments: Map<String, Any?>,
)
