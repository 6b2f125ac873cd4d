/*
 * Checks a parsed assistant decision against the stream, the expected turn and catalog, the
 * capability list and app visibility, and returns the first failure as Rejected or else Accepted.
 * Order matters: protocol fields, capability lookups and the outcome's shape are checked before
 * the ledger claims the decision id, and the foreground check comes last, so a decision refused in
 * the background has still used its id.
 */
package com.telretor.battery.app.driver

internal object AssistantDecisionPolicy {
    fun resolve(
        decision: AssistantDecision,
        messageStopped: Boolean,
        expectedClientTurnId: String,
        expectedCatalogVersion: String,
        capabilities: List<AssistantCapability>,
        foreground: Boolean,
        ledger: AssistantDecisionLedger,
    ): AssistantDecisionResolution {
        if (!messageStopped) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.STREAM_NOT_TERMINATED)
        }
        if (decision.schemaVersion != AssistantIntentContract.decisionSchemaVersion) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.UNSUPPORTED_SCHEMA)
        }
        if (decision.clientTurnId != expectedClientTurnId) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.STALE_CLIENT_TURN)
        }
        if (decision.catalogVersion != expectedCatalogVersion) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.CATALOG_VERSION_MISMATCH)
        }
        if (decision.arguments.isNotEmpty()) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.NON_EMPTY_ARGUMENTS)
        }
        if (decision.outcome !in AssistantIntentContract.outcomes) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.INVALID_OUTCOME)
        }
        val capabilitiesById = capabilities.associateBy { it.id }
        // A null capabilityId leaves selected null, while an id missing from the list returns from
        // resolve itself, not just from the lambda.
        val selected = decision.capabilityId?.let { id ->
            capabilitiesById[id] ?: return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.UNKNOWN_CAPABILITY)
        }
        if (selected?.enabled == false) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.DISABLED_CAPABILITY)
        }
        // Candidates are mapped in order and the first unknown or disabled id rejects the whole
        // decision, so the accepted list keeps the given order.
        val candidates = decision.candidateCapabilityIds.map { id ->
            val candidate = capabilitiesById[id]
                ?: return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.UNKNOWN_CAPABILITY)
            if (!candidate.enabled) {
                return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.DISABLED_CAPABILITY)
            }
            candidate
        }
        // Each outcome allows a specific combination of selected capability and candidates.
        val validCandidates = when (decision.outcome) {
            "action" -> selected != null && candidates.isEmpty()
            "answer" -> selected == null && candidates.isEmpty()
            "clarify" -> selected == null && candidates.size in 2..3
            else -> false
        }
        // For example, clarify with four candidates, or action with any candidate, fails here.
        if (!validCandidates) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.INVALID_CANDIDATES)
        }
        // Runs only after every content check passes, so malformed decisions never claim an id,
        // and a repeated id is rejected as a duplicate.
        if (!ledger.claim(decision.decisionId)) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.DUPLICATE_DECISION)
        }
        // Only answer outcomes can be accepted while the app is in the background.
        if (!foreground && decision.outcome in setOf("action", "clarify")) {
            return AssistantDecisionResolution.Rejected(AssistantDecisionRejection.APP_NOT_FOREGROUND)
        }
        return AssistantDecisionResolution.Accepted(decision, selected, candidates)
    }
}
