/*
 * Immutable value record linking one chat turn to its account, conversation, user and assistant
 * message IDs, and source.
 */
package com.telretor.battery.app.driver

data class PersistedChatTurn(
    val accountId: String,
    val conversationId: String,
    val turnId: String,
    val userMessageId: String,
    val assistantMessageId: String,
    val source: String
)
