/*
 * Collects stream events for one turn through accept, then resolve turns them into a result: a
 * recorded invalid reason wins, a parsed decision goes to the policy, and a stopped stream without
 * a decision yields NoDecision.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject

internal class AssistantDecisionStreamState {
    private var decision: AssistantDecision? = null
    private var messageStopCount = 0
    private var invalidReason: AssistantDecisionRejection? = null

    /**
     * Exactly one stop counts, so a repeated message_stop makes this false as well as setting
     * INVALID_EVENT.
     */
    val messageStopped: Boolean get() = messageStopCount == 1

    fun accept(event: String, data: JSONObject) {
        // Any event after message_stop invalidates the stream.
        if (messageStopCount > 0) { invalidReason = AssistantDecisionRejection.INVALID_EVENT; if (event == "message_stop") messageStopCount += 1; return }
        when (event) {
            "assistant_decision" -> {
                if (decision != null) { invalidReason = AssistantDecisionRejection.MULTIPLE_DECISIONS; return }
                // A parse failure records INVALID_EVENT and leaves decision null, so resolve
                // rejects regardless of later events.
                decision = runCatching { AssistantDecisionJson.parse(data) }.getOrElse { invalidReason = AssistantDecisionRejection.INVALID_EVENT; null }
            }
            "message_stop" -> messageStopCount += 1
        }
    }

    fun resolve(expectedClientTurnId: String, expectedCatalogVersion: String, capabilities: List<AssistantCapability>, foreground: Boolean, ledger: AssistantDecisionLedger): AssistantDecisionResolution {
        invalidReason?.let { return AssistantDecisionResolution.Rejected(it) }
        // Without a decision, a stopped stream gives NoDecision and an unstopped one is rejected
        // as STREAM_NOT_TERMINATED.
        return decision?.let { AssistantDecisionPolicy.resolve(it, messageStopped, expectedClientTurnId, expectedCatalogVersion, capabilities, foreground, ledger) }
            ?: if (messageStopped) AssistantDecisionResolution.NoDecision else AssistantDecisionResolution.Rejected(AssistantDecisionRejection.STREAM_NOT_TERMINATED)
    }
}
