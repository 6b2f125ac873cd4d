/*
 * Immutable value holding one chat message's fields, ordered within its conversation by localSeq.
 */
package com.telretor.battery.app.driver

data class ChatHistoryMessage(
    val id: String,
    val conversationId: String,
    val turnId: String,
    val localSeq: Long,
    val role: String,
    val content: String,
    val metadata: String,
    val status: String,
    val source: String,
    val modelId: String?,
    val modelVersion: String?
)
