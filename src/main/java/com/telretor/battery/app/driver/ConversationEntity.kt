/*
 * Holds one stored conversation record: its ids, encrypted title, status, optional model and
 * session links, millisecond timestamps, optional remote revision, sync state and optional
 * deletion time.
 */
package com.telretor.battery.app.driver

data class ConversationEntity(
    val id: String,
    val schemaVersion: String,
    val accountScope: String,
    val encryptedTitle: String,
    val status: String,
    val preferredModelId: String?,
    val agentXSessionId: Long?,
    val chatPlatformSessionId: String?,
    val agentXAddressFingerprint: String?,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val lastMessageAtMs: Long,
    val remoteRevision: Long?,
    val syncState: String,
    val deletedAtMs: Long?
)
