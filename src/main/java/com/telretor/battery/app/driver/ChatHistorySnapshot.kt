/*
 * Immutable value bundling a conversation's id, session bindings, fingerprint, messages and update
 * time.
 */
package com.telretor.battery.app.driver

data class ChatHistorySnapshot(
    val conversationId: String,
    val agentXSessionId: Long?,
    val chatPlatformSessionId: String?,
    val agentXAddressFingerprint: String?,
    val messages: List<ChatHistoryMessage>,
    val updatedAtMs: Long
)
