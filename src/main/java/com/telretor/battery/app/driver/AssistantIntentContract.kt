package com.telretor.battery.app.driver

/** Fixed intent protocol values. */
internal object AssistantIntentContract {
    /** Decision schema version accepted by the decision policy. */
    const val decisionSchemaVersion = "assistant-turn-v1"
    /** Platform identifier. */
    const val platform = "android"
    /** Routing modes recognized by this client. */
    val routingModes = setOf("keyword", "shadow", "semantic")
    /** Supported assistant decision outcomes. */
    val outcomes = setOf("answer", "clarify", "action")
    /** Execution policies recognized by this client. */
    val executionPolicies = setOf("auto", "confirm")
}
