/*
 * Outcome of resolving one turn's decision stream: NoDecision for a cleanly stopped stream without
 * a decision, Accepted with resolved capabilities, or Rejected with a reason.
 */
package com.telretor.battery.app.driver

internal sealed interface AssistantDecisionResolution {
    data object NoDecision : AssistantDecisionResolution
    data class Accepted(
        val decision: AssistantDecision,
        val capability: AssistantCapability?,
        val candidates: List<AssistantCapability>,
    ) : AssistantDecisionResolution
    data class Rejected(val reason: AssistantDecisionRejection) : AssistantDecisionResolution
}
