/*
 * Holds one chat message as an immutable record: conversation and turn identifiers, a local
 * sequence plus optional server sequence and revision, content and metadata strings, status and
 * sync strings, and millisecond timestamps.
 */
package com.telretor.battery.app.driver

data class ChatMessageEntity(
    val id: String,
    val schemaVersion: String,
    val conversationId: String,
    val turnId: String,
    val localSeq: Long,
    val role: String,
    val encryptedContent: String,
    val encryptedMetadata: String,
    val metadataVersion: Int,
    val status: String,
    val source: String,
    val modelId: String?,
    val modelVersion: String?,
    val agentXMessageId: String?,
    val agentXRunId: String?,
    val serverSeq: Long?,
    val remoteRevision: Long?,
    val syncState: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val deletedAtMs: Long?
)
