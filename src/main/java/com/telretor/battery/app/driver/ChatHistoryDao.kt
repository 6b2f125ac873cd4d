/*
 * Room data access interface over two local tables, conversations and chat_conversation_messages,
 * where conversations are keyed by accountScope and messages by conversationId. Removal is mostly
 * soft: tombstone queries set deletedAtMs and the read queries skip those rows, while
 * hardDeleteAccount removes rows outright. Status strings such as active, archived, completed,
 * streaming and deleted are passed in by the caller instead of being fixed in SQL; the one
 * exception is syncState 'remote_bound' in the link queries. Assistant message writes are guarded
 * by an expected lifecycleStatus, so a return of 0 means the row was not in that state. All
 * methods block, and the shown builder does not allow main-thread queries, so callers must run
 * them off the main thread.
 */
package com.telretor.battery.app.driver

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatHistoryDao {
    /**
     * ABORT makes a primary key or unique index clash throw and insert nothing. Several rows may
     * still have a null chatPlatformSessionId, because SQLite treats NULLs as distinct in the
     * unique index.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertConversation(conversation: ConversationEntity)

    /**
     * Both id and accountScope must match, so an id owned by another account yields null.
     * Tombstoned rows are still returned here.
     */
    @Query("SELECT * FROM conversations WHERE id = :conversationId AND accountScope = :accountScope LIMIT 1")
    fun conversation(conversationId: String, accountScope: String): ConversationEntity?

    @Query("SELECT * FROM conversations WHERE accountScope = :accountScope AND archivedAtMs IS NULL AND deletedAtMs IS NULL ORDER BY updatedAtMs DESC LIMIT :limit")
    fun recentConversations(accountScope: String, limit: Int): List<ConversationEntity>

    // Prefers the conversation bound under the preferred address fingerprint
    @Query("SELECT * FROM conversations WHERE accountScope = :accountScope AND chatPlatformSessionId = :sessionId AND agentXAddressFingerprint IN (:fingerprints) AND deletedAtMs IS NULL ORDER BY CASE WHEN agentXAddressFingerprint = :preferredFingerprint THEN 0 ELSE 1 END, updatedAtMs DESC LIMIT 1")
    fun remoteConversation(
        accountScope: String,
        sessionId: String,
        fingerprints: List<String>,
        preferredFingerprint: String
    ): ConversationEntity?

    @Query("SELECT * FROM conversations WHERE accountScope = :accountScope AND lifecycleStatus = :active AND deletedAtMs IS NULL ORDER BY updatedAtMs DESC LIMIT 1")
    fun latestConversation(accountScope: String, active: String): ConversationEntity?

    @Query("UPDATE conversations SET updatedAtMs = :updatedAtMs, modelId = COALESCE(:modelId, modelId), syncState = :syncState WHERE id = :conversationId")
    fun touchConversation(conversationId: String, updatedAtMs: Long, modelId: String?, syncState: String)

    /**
     * Matches by id alone. The new updatedAtMs moves the conversation to the front of the
     * updatedAtMs DESC orderings used by the list queries.
     */
    @Query("UPDATE conversations SET agentXSessionId = :sessionId, agentXAddressFingerprint = :addressFingerprint, syncState = 'remote_bound', updatedAtMs = :updatedAtMs WHERE id = :conversationId")
    fun linkAgentXSession(conversationId: String, sessionId: Long, addressFingerprint: String, updatedAtMs: Long)

    /**
     * If another row already holds the same (sessionId, addressFingerprint) pair, the unique index
     * makes this UPDATE throw. The fingerprint column is shared with linkAgentXSession, so the
     * link written last sets it.
     */
    @Query("UPDATE conversations SET chatPlatformSessionId = :sessionId, agentXAddressFingerprint = :addressFingerprint, syncState = 'remote_bound', updatedAtMs = :updatedAtMs WHERE id = :conversationId")
    fun linkChatPlatformSession(conversationId: String, sessionId: String, addressFingerprint: String, updatedAtMs: Long)

    /**
     * Archives every active, non-deleted conversation of the account in one statement and returns
     * how many changed, or 0 if none did. updatedAtMs is left as it was.
     */
    @Query("UPDATE conversations SET lifecycleStatus = :archived, archivedAtMs = :updatedAtMs, syncState = :syncState WHERE accountScope = :accountScope AND lifecycleStatus = :active AND deletedAtMs IS NULL")
    fun archiveActiveConversations(accountScope: String, active: String, archived: String, updatedAtMs: Long, syncState: String): Int

    /**
     * Clearing archivedAtMs makes the row show in recentConversations again. Run after
     * archiveActiveConversations with the same status strings, it leaves this conversation as the
     * account's only active one.
     */
    @Query("UPDATE conversations SET lifecycleStatus = :active, archivedAtMs = NULL, updatedAtMs = :updatedAtMs, syncState = :syncState WHERE id = :conversationId AND accountScope = :accountScope")
    fun activateConversation(conversationId: String, accountScope: String, active: String, updatedAtMs: Long, syncState: String): Int

    /**
     * The row stays in place with the caller's title string. Its messages are not touched here;
     * messagesForDeletion and tombstoneMessage handle those.
     */
    @Query("UPDATE conversations SET titleCiphertext = :encryptedTitle, lifecycleStatus = :deleted, deletedAtMs = :deletedAtMs, syncState = :syncState WHERE id = :conversationId AND accountScope = :accountScope")
    fun tombstoneConversation(conversationId: String, accountScope: String, encryptedTitle: String, deleted: String, syncState: String, deletedAtMs: Long): Int

    /**
     * Returns 0 instead of null for a conversation with no messages. It has no deletedAtMs filter,
     * so sequence numbers of tombstoned messages still count toward the maximum.
     */
    @Query("SELECT COALESCE(MAX(localSeq), 0) FROM chat_conversation_messages WHERE conversationId = :conversationId")
    fun maxLocalSequence(conversationId: String): Long

    /**
     * Room inserts a list in one transaction, so one clash aborts the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertMessages(messages: List<ChatMessageEntity>)

    /**
     * Offset paging over visible messages, oldest first. With limit 50 and offset 100 it returns
     * the 101st to 150th. A tombstone between calls shifts later pages by one.
     */
    @Query("SELECT * FROM chat_conversation_messages WHERE conversationId = :conversationId AND deletedAtMs IS NULL ORDER BY localSeq ASC LIMIT :limit OFFSET :offset")
    fun messagePage(conversationId: String, limit: Int, offset: Int): List<ChatMessageEntity>

    @Query("SELECT * FROM chat_conversation_messages WHERE conversationId = :conversationId AND deletedAtMs IS NULL ORDER BY localSeq ASC")
    fun messagesForDeletion(conversationId: String): List<ChatMessageEntity>

    // Takes the newest completed messages, then returns them in chronological order
    @Query("SELECT * FROM (SELECT * FROM chat_conversation_messages WHERE conversationId = :conversationId AND lifecycleStatus = :completed AND deletedAtMs IS NULL AND role IN (:roles) ORDER BY localSeq DESC LIMIT :limit) ORDER BY localSeq ASC")
    fun completedContext(conversationId: String, completed: String, roles: List<String>, limit: Int): List<ChatMessageEntity>

    /**
     * Counts visible messages of any status with the same filter as messagePage, so it gives the
     * total for paging.
     */
    @Query("SELECT COUNT(*) FROM chat_conversation_messages WHERE conversationId = :conversationId AND deletedAtMs IS NULL")
    fun visibleMessageCount(conversationId: String): Int

    /**
     * Room binds parameters by name, so the signature order of source and completed does not
     * matter.
     */
    @Query("SELECT COUNT(*) FROM chat_conversation_messages WHERE conversationId = :conversationId AND lifecycleStatus = :completed AND sourceKind = :source AND deletedAtMs IS NULL")
    fun completedMessageCountBySource(conversationId: String, source: String, completed: String): Int

    /**
     * Filters only on id and conversationId, with no role or deletedAtMs condition.
     */
    @Query("SELECT * FROM chat_conversation_messages WHERE id = :messageId AND conversationId = :conversationId LIMIT 1")
    fun assistantMessage(messageId: String, conversationId: String): ChatMessageEntity?

    @Query("UPDATE chat_conversation_messages SET lifecycleStatus = :status, updatedAtMs = :updatedAtMs WHERE id = :messageId AND lifecycleStatus = :expectedStatus")
    fun transitionMessageStatus(messageId: String, expectedStatus: String, status: String, updatedAtMs: Long): Int

    /**
     * Writes only while the row's status equals expectedStatus and returns 0 otherwise. A null
     * modelId or modelVersion overwrites the stored value with NULL, unlike the COALESCE in
     * touchConversation.
     */
    @Query("UPDATE chat_conversation_messages SET contentCiphertext = :encryptedContent, metadataCiphertext = :encryptedMetadata, lifecycleStatus = :status, updatedAtMs = :updatedAtMs, modelId = :modelId, modelVersion = :modelVersion, providerMessageId = :agentXMessageId, providerRunId = :agentXRunId WHERE id = :messageId AND lifecycleStatus = :expectedStatus")
    fun updateAssistantMessage(
        messageId: String,
        expectedStatus: String,
        encryptedContent: String,
        encryptedMetadata: String,
        status: String,
        modelId: String?,
        modelVersion: String?,
        agentXMessageId: String?,
        agentXRunId: String?,
        updatedAtMs: Long
    ): Int

    /**
     * Uses the same status guard but replaces only metadata and status, keeping contentCiphertext
     * and the model and provider columns.
     */
    @Query("UPDATE chat_conversation_messages SET metadataCiphertext = :encryptedMetadata, lifecycleStatus = :status, updatedAtMs = :updatedAtMs WHERE id = :messageId AND lifecycleStatus = :expectedStatus")
    fun finalizeAssistantPreservingContent(
        messageId: String,
        expectedStatus: String,
        encryptedMetadata: String,
        status: String,
        updatedAtMs: Long
    ): Int

    /**
     * Affects streaming messages in every conversation and account. Run while a stream is live, it
     * flips that row, and the stream's later guarded update then returns 0.
     */
    @Query("UPDATE chat_conversation_messages SET lifecycleStatus = :interrupted, updatedAtMs = :updatedAtMs WHERE lifecycleStatus = :streaming AND deletedAtMs IS NULL")
    fun recoverInterrupted(streaming: String, interrupted: String, updatedAtMs: Long): Int

    /**
     * Has no status guard and leaves updatedAtMs unchanged.
     */
    @Query("UPDATE chat_conversation_messages SET contentCiphertext = :encryptedContent, metadataCiphertext = :encryptedMetadata, lifecycleStatus = :deleted, deletedAtMs = :deletedAtMs, syncState = :syncState WHERE id = :messageId")
    fun tombstoneMessage(
        messageId: String,
        encryptedContent: String,
        encryptedMetadata: String,
        deleted: String,
        syncState: String,
        deletedAtMs: Long
    ): Int

    /**
     * Removes the account's conversation rows, including archived and tombstoned ones; the
     * statement names only the conversations table.
     */
    @Query("DELETE FROM conversations WHERE accountScope = :accountScope")
    fun hardDeleteAccount(accountScope: String): Int
}
