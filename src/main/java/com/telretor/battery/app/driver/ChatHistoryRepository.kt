/*
 * Keeps an account's chat conversations and messages in a local database, with titles, message
 * content and metadata encrypted per field through ChatFieldCipher. Rows are found by an account
 * scope derived from the account id, not by the raw id. The repository tracks which conversation
 * is active and links it to remote sessions by an endpoint fingerprint. Each assistant reply
 * starts in the "streaming" status and later moves on through compare-on-status updates. Methods
 * ending in Async queue their work on one background thread and report through callbacks, while
 * the other public methods run on the caller's thread, each inside its own database transaction
 * where one is used.
 */
package com.telretor.battery.app.driver

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ChatHistoryRepository(
  context: Context,
  private val database: ChatHistoryDatabase = ChatHistoryDatabase.get(context),
) {
  /**
   * Every query and write in this class goes through this one DAO, so all of them share the
   * database's transactions.
   */
  private val dao = database.dao()
  /**
   * Every encrypt call passes the account id, a scope, the record id, a field name and the
   * plaintext, and decrypt is given the same set of values for that field.
   */
  private val cipher = ChatFieldCipher(context)
  /**
   * A single thread runs queued tasks one at a time in submission order, so async calls on one
   * repository never overlap. Because the thread is a daemon, it does not keep the process alive.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "driver-chat-history")
      .apply { isDaemon = true }
  }

  /**
   * Passes "streaming" and "interrupted" together with the current time to the DAO. This is the
   * status pair that resumePublicConsultation and markInterrupted also move between.
   */
  fun recoverInterruptedAsync(onComplete: (() -> Unit)? = null) {
    executor.execute {
      dao.recoverInterrupted(
        streaming = "streaming",
        interrupted = "interrupted",
        updatedAtMs = System.currentTimeMillis(),
      )
      // Runs on the executor thread, and only after the DAO call has returned without throwing. If
      // the call throws, the callback is never invoked.
      onComplete?.invoke()
    }
  }

  fun loadLatestAsync(
    accountId: String,
    limit: Int = 200,
    onLoaded: (ChatHistorySnapshot?) -> Unit,
  ) {
    executor.execute {
      // Any exception from the query or from the cipher is turned into null. Callers therefore
      // cannot tell a failure apart from having no active conversation.
      val snapshot = runCatching { loadLatest(accountId, limit) }
        .getOrNull()
      onLoaded(snapshot)
    }
  }

  /**
   * Reads the latest conversation passed the "active" status, then one page of its messages
   * starting at offset 0.
   */
  fun loadLatest(accountId: String, limit: Int = 200): ChatHistorySnapshot? {
    val accountScope = ChatFieldCipher.accountScope(accountId)
    val conversation = dao.latestConversation(
      accountScope,
      "active",
    ) ?: return null
    // The limit is clamped before the query. For example, 0 becomes 1, 200 stays 200 and 1000
    // becomes 500.
    val messages = dao.messagePage(
      conversationId = conversation.id,
      limit = limit.coerceIn(1, 500),
      offset = 0,
    ).asReversed().map { entity -> decryptedMessage(accountId, entity) }
    return ChatHistorySnapshot(
      conversationId = conversation.id,
      agentXSessionId = conversation.agentXSessionId,
      chatPlatformSessionId = conversation.chatPlatformSessionId,
      agentXAddressFingerprint = conversation.agentXAddressFingerprint,
      messages = messages,
      updatedAtMs = conversation.updatedAtMs,
    )
  }

  /**
   * Activates the local conversation for a remote session, or creates one, and returns its id. The
   * call runs on the caller's thread.
   */
  fun activateRemoteConversation(
    accountId: String,
    sessionId: String,
    endpoint: String,
    compatibleFingerprints: Set<String>,
    title: String,
    updatedAtMs: Long = System.currentTimeMillis(),
    explicitlyResumed: Boolean = false,
  ): String {
    // Throws IllegalArgumentException when either id is blank, before any database work is done.
    require(accountId.isNotBlank() && sessionId.isNotBlank())
    val accountScope = ChatFieldCipher.accountScope(accountId)
    val fingerprint = endpointFingerprint(endpoint)
    // The fingerprint of the current endpoint is always added to the set. With an empty set, the
    // lookup therefore still matches rows stored under this endpoint.
    val compatible = (compatibleFingerprints + fingerprint).toList()
    var selectedId = ""
    database.runInTransaction {
      val existing = dao.remoteConversation(
        accountScope,
        sessionId,
        compatible,
        fingerprint,
      )
      // A matched conversation that has a deletion time aborts the transaction with
      // IllegalStateException, so it is not revived or linked again.
      check(existing?.deletedAtMs == null) {
        "The local conversation was deleted"
      }
      // A match keeps its stored time unless the resume is explicit. For example, an existing row
      // at time 1000 stays at 1000, while an explicit resume stamps the current time instead.
      val effectiveUpdatedAt = when {
        explicitlyResumed -> System.currentTimeMillis()
        existing != null -> existing.updatedAtMs
        else -> updatedAtMs
      }
      // Assigned inside the transaction and read after it, so it is only returned once the block
      // has finished without throwing.
      selectedId = existing?.id ?: UUID.randomUUID().toString()
      // Every active conversation of the account is archived first, so the one activated or
      // inserted below is left as the only active row.
      dao.archiveActiveConversations(
        accountScope = accountScope,
        active = "active",
        archived = "archived",
        updatedAtMs = System.currentTimeMillis(),
        syncState = "pending",
      )
      if (existing == null) {
        // The title is cut to 60 characters before encryption. createdAtMs and lastMessageAtMs
        // take the passed time, even when an explicit resume sets updatedAtMs to now.
        dao.insertConversation(
          ConversationEntity(
            id = selectedId,
            schemaVersion = ChatHistoryContract.SCHEMA_VERSION,
            accountScope = accountScope,
            encryptedTitle = cipher.encrypt(
              accountId = accountId,
              scope = "conversation",
              recordId = selectedId,
              field = "title",
              plaintext = title.take(60),
            ),
            status = "active",
            preferredModelId = null,
            agentXSessionId = null,
            chatPlatformSessionId = sessionId,
            agentXAddressFingerprint = fingerprint,
            createdAtMs = updatedAtMs,
            updatedAtMs = effectiveUpdatedAt,
            lastMessageAtMs = updatedAtMs,
            deletedAtMs = null,
            syncState = "pending",
            remoteRevision = null,
          ),
        )
      } else {
        // An existing row is reactivated and then relinked to this session and fingerprint. Both
        // steps use the same effective time.
        dao.activateConversation(
          conversationId = selectedId,
          accountScope = accountScope,
          active = "active",
          updatedAtMs = effectiveUpdatedAt,
          syncState = "pending",
        )
        dao.linkChatPlatformSession(
          conversationId = selectedId,
          sessionId = sessionId,
          addressFingerprint = fingerprint,
          updatedAtMs = effectiveUpdatedAt,
        )
      }
    }
    return selectedId
  }

  fun recentConversationsAsync(
    accountId: String,
    limit: Int = 20,
    onLoaded: (List<ChatConversationSummary>) -> Unit,
  ) {
    executor.execute {
      // A failure anywhere in the query yields an empty list. A title that cannot be decrypted
      // only replaces that one title with the fixed fallback text.
      val summaries = runCatching {
        val accountScope = ChatFieldCipher.accountScope(accountId)
        // The limit is clamped to between 1 and 100. visibleMessageCount below then runs one extra
        // query per returned conversation.
        dao.recentConversations(
          accountScope = accountScope,
          limit = limit.coerceIn(1, 100),
        ).map { conversation ->
          ChatConversationSummary(
            id = conversation.id,
            title = runCatching {
              cipher.decrypt(
                accountId = accountId,
                scope = "conversation",
                recordId = conversation.id,
                field = "title",
                payload = conversation.encryptedTitle,
              )
            }.getOrDefault("本地对话"),
            status = conversation.status,
            updatedAtMs = conversation.updatedAtMs,
            messageCount = dao.visibleMessageCount(
              conversation.id,
            ),
            agentXAddressFingerprint = conversation.agentXAddressFingerprint,
          )
        }
      }.getOrDefault(emptyList())
      onLoaded(summaries)
    }
  }

  fun startNewConversationAsync(accountId: String, onComplete: (Boolean) -> Unit) {
    // Only archives the account's active conversations. A later startTurn with no preferred id
    // then asks latestConversation for an "active" row and creates a new conversation when it gets
    // null.
    executor.execute {
      val ok = runCatching {
        database.runInTransaction {
          val accountScope = ChatFieldCipher.accountScope(accountId)
          dao.archiveActiveConversations(
            accountScope = accountScope,
            active = "active",
            archived = "archived",
            updatedAtMs = System.currentTimeMillis(),
            syncState = "pending",
          )
        }
      }.isSuccess
      // True when the transaction finished without throwing, false otherwise. The callback runs on
      // the executor thread.
      onComplete(ok)
    }
  }

  fun activateConversationAsync(
    accountId: String,
    conversationId: String,
    onComplete: (Boolean) -> Unit,
  ) {
    executor.execute {
      val ok = runCatching {
        val accountScope = ChatFieldCipher.accountScope(accountId)
        // Archive and activate share one timestamp and one transaction, so the target is the only
        // active row when they succeed.
        database.runInTransaction {
          val now = System.currentTimeMillis()
          dao.archiveActiveConversations(
            accountScope = accountScope,
            active = "active",
            archived = "archived",
            updatedAtMs = now,
            syncState = "pending",
          )
          val changed = dao.activateConversation(
            conversationId = conversationId,
            accountScope = accountScope,
            active = "active",
            updatedAtMs = now,
            syncState = "pending",
          )
          // Throws when the activate step changed anything other than exactly one row. The
          // callback then reports false, and the preceding archive is committed only if the
          // transaction is not rolled back on that exception.
          check(changed == 1) { "Conversation is unavailable" }
        }
      }.isSuccess
      onComplete(ok)
    }
  }

  fun deleteConversationAsync(
    accountId: String,
    conversationId: String,
    onComplete: (Boolean) -> Unit,
  ) {
    executor.execute {
      val ok = runCatching {
        val accountScope = ChatFieldCipher.accountScope(accountId)
        database.runInTransaction {
          // The lookup is by both id and account scope, so an id that belongs to another account
          // fails here with "Conversation is unavailable".
          val target =
            dao.conversation(conversationId, accountScope)
              ?: error("Conversation is unavailable")
          check(target.deletedAtMs == null) {
            "Conversation is already deleted"
          }
          val now = System.currentTimeMillis()
          // Every message returned for deletion is overwritten in place with encrypted "[deleted]"
          // content and "{}" metadata. Each one is encrypted under its own message id and marked
          // with the same deletion time.
          dao.messagesForDeletion(conversationId)
            .forEach { stored ->
              dao.tombstoneMessage(
                messageId = stored.id,
                encryptedContent = cipher.encrypt(
                  accountId,
                  "message",
                  stored.id,
                  "content",
                  "[deleted]",
                ),
                encryptedMetadata = cipher.encrypt(
                  accountId,
                  "message",
                  stored.id,
                  "metadata",
                  "{}",
                ),
                deleted = "deleted",
                syncState = "pending",
                deletedAtMs = now,
              )
            }
          // The title is replaced the same way and the conversation row is marked deleted. All of
          // this happens before a replacement is picked.
          val changed = dao.tombstoneConversation(
            conversationId = conversationId,
            accountScope = accountScope,
            encryptedTitle = cipher.encrypt(
              accountId,
              "conversation",
              conversationId,
              "title",
              "[deleted]",
            ),
            deleted = "deleted",
            syncState = "pending",
            deletedAtMs = now,
          )
          check(changed == 1) { "Unable to delete conversation" }
          // The first entry of recentConversations becomes active, after any active one is
          // archived. If there is none, the account is left with no active conversation.
          val replacement = dao.recentConversations(
            accountScope = accountScope,
            limit = 1,
          ).firstOrNull()
          replacement?.let {
            dao.archiveActiveConversations(
              accountScope = accountScope,
              active = "active",
              archived = "archived",
              updatedAtMs = now,
              syncState = "pending",
            )
            dao.activateConversation(
              conversationId = it.id,
              accountScope = accountScope,
              active = "active",
              updatedAtMs = now,
              syncState = "pending",
            )
          }
        }
      }.isSuccess
      onComplete(ok)
    }
  }

  /**
   * Records the user message and an empty assistant placeholder in one transaction and returns the
   * ids needed for the later checkpoint calls. The work runs on the caller's thread.
   */
  fun startTurn(
    accountId: String,
    userContent: String,
    source: String,
    modelId: String? = null,
    modelVersion: String? = null,
    preferredConversationId: String? = null,
    requireUnboundConversation: Boolean = false,
  ): PersistedChatTurn {
    // Both checks throw IllegalArgumentException before any ids are generated or any transaction
    // is started.
    require(accountId.isNotBlank()) { "A stable account id is required" }
    require(userContent.isNotBlank()) { "Message must not be empty" }
    val now = System.currentTimeMillis()
    val turnId = UUID.randomUUID().toString()
    val userMessageId = UUID.randomUUID().toString()
    val assistantMessageId = UUID.randomUUID().toString()
    val accountScope = ChatFieldCipher.accountScope(accountId)
    var selectedConversationId = ""
    database.runInTransaction {
      // With no preferred id, the latest active conversation is used, or null. A preferred id must
      // belong to this account, be active and have no deletion time, otherwise "Conversation is
      // unavailable" is thrown.
      val selected = if (preferredConversationId == null) {
        dao.latestConversation(
          accountScope,
          "active",
        )
      } else {
        dao.conversation(preferredConversationId, accountScope)
          ?.takeIf {
            it.status == "active" &&
              it.deletedAtMs == null
          }
      } ?: if (preferredConversationId == null) {
        null
      } else {
        error("Conversation is unavailable")
      }
      // When requireUnboundConversation is set and the selected row already has a chat platform
      // session, all active rows are archived and null is used. The turn then goes into a fresh
      // conversation.
      val conversation = if (
        requireUnboundConversation &&
        selected?.chatPlatformSessionId != null
      ) {
        dao.archiveActiveConversations(
          accountScope = accountScope,
          active = "active",
          archived = "archived",
          updatedAtMs = now,
          syncState = "pending",
        )
        null
      } else {
        selected
      }
      // A new conversation is inserted only when none was chosen. It takes its title from the
      // first 60 characters of the user text and starts in the "localOnly" sync state.
      selectedConversationId = conversation?.id ?: UUID.randomUUID().toString().also { newId ->
        dao.insertConversation(
          ConversationEntity(
            id = newId,
            schemaVersion = ChatHistoryContract.SCHEMA_VERSION,
            accountScope = accountScope,
            encryptedTitle = cipher.encrypt(
              accountId = accountId,
              scope = "conversation",
              recordId = newId,
              field = "title",
              plaintext = userContent.take(60),
            ),
            status = "active",
            preferredModelId = modelId,
            agentXSessionId = null,
            chatPlatformSessionId = null,
            agentXAddressFingerprint = null,
            createdAtMs = now,
            updatedAtMs = now,
            lastMessageAtMs = now,
            deletedAtMs = null,
            syncState = "localOnly",
            remoteRevision = null,
          ),
        )
      }
      // Sequence numbers continue from the largest stored one. For example, if maxLocalSequence
      // returns 4, the user message gets 5 and the assistant message gets 6.
      val localSeq = dao.maxLocalSequence(selectedConversationId) + 1
      // The assistant row starts with empty content and the "streaming" status. That status is the
      // one checkpointAssistant and failAssistantPreservingContent require before they change the
      // row.
      dao.insertMessages(
        listOf(
          ChatMessageEntity(
            id = userMessageId,
            schemaVersion = ChatHistoryContract.SCHEMA_VERSION,
            conversationId = selectedConversationId,
            turnId = turnId,
            localSeq = localSeq,
            role = "user",
            encryptedContent = cipher.encrypt(
              accountId,
              "message",
              userMessageId,
              "content",
              userContent,
            ),
            encryptedMetadata = cipher.encrypt(
              accountId,
              "message",
              userMessageId,
              "metadata",
              "{}",
            ),
            metadataVersion = 1,
            status = "completed",
            source = source,
            modelId = modelId,
            modelVersion = modelVersion,
            agentXMessageId = null,
            agentXRunId = null,
            serverSeq = null,
            remoteRevision = null,
            syncState = "localOnly",
            createdAtMs = now,
            updatedAtMs = now,
            deletedAtMs = null,
          ),
          ChatMessageEntity(
            id = assistantMessageId,
            schemaVersion = ChatHistoryContract.SCHEMA_VERSION,
            conversationId = selectedConversationId,
            turnId = turnId,
            localSeq = localSeq + 1,
            role = "assistant",
            encryptedContent = cipher.encrypt(
              accountId,
              "message",
              assistantMessageId,
              "content",
              "",
            ),
            encryptedMetadata = cipher.encrypt(
              accountId,
              "message",
              assistantMessageId,
              "metadata",
              "{}",
            ),
            metadataVersion = 1,
            status = "streaming",
            source = source,
            modelId = modelId,
            modelVersion = modelVersion,
            agentXMessageId = null,
            agentXRunId = null,
            serverSeq = null,
            remoteRevision = null,
            syncState = "localOnly",
            createdAtMs = now,
            updatedAtMs = now,
            deletedAtMs = null,
          ),
        ),
      )
      // Bumps the conversation's time and model and marks it "localOnly" in the same transaction
      // as the new messages.
      dao.touchConversation(
        conversationId = selectedConversationId,
        updatedAtMs = now,
        modelId = modelId,
        syncState = "localOnly",
      )
    }
    return PersistedChatTurn(
      accountId = accountId,
      conversationId = selectedConversationId,
      turnId = turnId,
      userMessageId = userMessageId,
      assistantMessageId = assistantMessageId,
      source = source,
    )
  }

  /**
   * Moves the assistant message back to "streaming" from "interrupted" or from "failed". Each
   * attempt only changes the row when its current status equals the expected one.
   */
  fun resumePublicConsultation(turn: PersistedChatTurn) {
    database.runInTransaction {
      // Throws when the conversation is not found under this account's scope, so no status is
      // changed for a turn of another account.
      dao.conversation(
        turn.conversationId,
        ChatFieldCipher.accountScope(turn.accountId),
      ) ?: error("Check failed.")
      listOf(
        "interrupted",
        "failed",
      ).forEach { status ->
        dao.transitionMessageStatus(
          messageId = turn.assistantMessageId,
          expectedStatus = status,
          status = "streaming",
          updatedAtMs = System.currentTimeMillis(),
        )
      }
    }
  }

  /**
   * Writes the assistant text and metadata, and optionally a final status. Only a row still in
   * "streaming" is changed.
   */
  fun checkpointAssistant(
    turn: PersistedChatTurn,
    content: String,
    status: String = "streaming",
    metadata: String = "{}",
    modelId: String? = null,
    modelVersion: String? = null,
    agentXMessageId: String? = null,
    agentXRunId: String? = null,
  ) {
    // Throws IllegalArgumentException for any other status. "interrupted" is set only through
    // markInterrupted.
    require(status in setOf("streaming", "completed", "failed", "cancelled")) {
      "Unsupported assistant checkpoint status"
    }
    val now = System.currentTimeMillis()
    database.runInTransaction {
      // Both fields are encrypted again on every call, even when only the status changes. Once a
      // row has left "streaming", for example after a "completed" checkpoint, later calls change 0
      // rows.
      val changed = dao.updateAssistantMessage(
        messageId = turn.assistantMessageId,
        expectedStatus = "streaming",
        encryptedContent = cipher.encrypt(
          accountId = turn.accountId,
          scope = "message",
          recordId = turn.assistantMessageId,
          field = "content",
          plaintext = content,
        ),
        encryptedMetadata = cipher.encrypt(
          accountId = turn.accountId,
          scope = "message",
          recordId = turn.assistantMessageId,
          field = "metadata",
          plaintext = metadata,
        ),
        status = status,
        modelId = modelId,
        modelVersion = modelVersion,
        agentXMessageId = agentXMessageId,
        agentXRunId = agentXRunId,
        updatedAtMs = now,
      )
      // The conversation is touched only when a row actually changed, so calls that come late
      // leave the conversation's time alone.
      if (changed > 0) {
        dao.touchConversation(
          turn.conversationId,
          now,
          modelId,
          "localOnly",
        )
      }
    }
  }

  /** @return true only for the single request that transitioned the current v2 consultation. */
  fun consumeV2Action(
    turn: PersistedChatTurn,
    expected: PublicConsultationState,
  ): Boolean {
    // Stays false on every early return. It is set only by the compare on "completed" below.
    var transitioned = false
    database.runInTransaction {
      dao.conversation(
        turn.conversationId,
        ChatFieldCipher.accountScope(turn.accountId),
      ) ?: error("Check failed.")
      // Only a completed assistant message in this conversation is read. Its metadata is decrypted
      // and parsed into PublicConsultationState, and any missing piece gives null.
      val stored = dao.assistantMessage(
        turn.assistantMessageId,
        turn.conversationId,
      )?.takeIf {
        it.status == "completed"
      }?.let { decryptedMessage(turn.accountId, it) }
      val current = stored?.metadata
        ?.let(PublicConsultationState::fromMetadata)
      // Any mismatch with the expected decision, client turn id, run id or binding ends the block
      // without writing. An action already consumed does the same, so a repeated request returns
      // false.
      if (
        current == null ||
        current.actionConsumed ||
        current.status != "completed" ||
        current.nativeContext == null ||
        current.nativeDecision != expected.nativeDecision ||
        current.clientTurnId != expected.clientTurnId ||
        current.runId != expected.runId ||
        current.binding != expected.binding
      ) {
        return@runInTransaction
      }
      val now = System.currentTimeMillis()
      // Rewrites only the metadata, with actionConsumed set, while keeping the status at
      // "completed". The result is true only when exactly one row still in "completed" was
      // updated.
      transitioned = dao.finalizeAssistantPreservingContent(
        messageId = turn.assistantMessageId,
        expectedStatus = "completed",
        encryptedMetadata = cipher.encrypt(
          accountId = turn.accountId,
          scope = "message",
          recordId = turn.assistantMessageId,
          field = "metadata",
          plaintext = current.copy(actionConsumed = true).metadata(),
        ),
        status = "completed",
        updatedAtMs = now,
      ) == 1
      if (transitioned) {
        dao.touchConversation(
          turn.conversationId,
          now,
          modelId = null,
          syncState = "localOnly",
        )
      }
    }
    return transitioned
  }

  /**
   * Marks a still-streaming reply as "failed" with new metadata and leaves the stored content as
   * it was. Rows already finished are not changed.
   */
  fun failAssistantPreservingContent(
    turn: PersistedChatTurn,
    metadata: String,
  ) {
    val now = System.currentTimeMillis()
    database.runInTransaction {
      val changed = dao.finalizeAssistantPreservingContent(
        messageId = turn.assistantMessageId,
        expectedStatus = "streaming",
        encryptedMetadata = cipher.encrypt(
          accountId = turn.accountId,
          scope = "message",
          recordId = turn.assistantMessageId,
          field = "metadata",
          plaintext = metadata,
        ),
        status = "failed",
        updatedAtMs = now,
      )
      if (changed > 0) {
        dao.touchConversation(
          turn.conversationId,
          now,
          modelId = null,
          syncState = "localOnly",
        )
      }
    }
  }

  /**
   * Runs one DAO update on the caller's thread without the transaction or ownership checks that
   * linkChatPlatformSession performs.
   */
  fun linkAgentXSession(turn: PersistedChatTurn, sessionId: Long, endpoint: String) {
    dao.linkAgentXSession(
      conversationId = turn.conversationId,
      sessionId = sessionId,
      addressFingerprint = endpointFingerprint(endpoint),
      updatedAtMs = System.currentTimeMillis(),
    )
  }

  fun linkChatPlatformSession(
    turn: PersistedChatTurn,
    sessionId: String,
    endpoint: String,
  ) {
    database.runInTransaction {
      val accountScope = ChatFieldCipher.accountScope(turn.accountId)
      val conversation = dao.conversation(
        turn.conversationId,
        accountScope,
      ) ?: error("Conversation is unavailable")
      // The conversation must not be deleted, and it must be either unbound or already bound to
      // this same session id. Binding again to the same id is accepted.
      check(
        conversation.deletedAtMs == null &&
          conversation.chatPlatformSessionId in listOf(null, sessionId),
      ) { "A local conversation cannot be rebound to a different server session" }

      val fingerprint = endpointFingerprint(endpoint)
      // Looks for a conversation bound to this session under this exact fingerprint only. One that
      // exists and is a different conversation blocks the link.
      val other = dao.remoteConversation(
        accountScope = accountScope,
        sessionId = sessionId,
        fingerprints = listOf(fingerprint),
        preferredFingerprint = fingerprint,
      )
      check(other == null || other.id == turn.conversationId) {
        "Server session already has a local conversation"
      }

      dao.linkChatPlatformSession(
        conversationId = turn.conversationId,
        sessionId = sessionId,
        addressFingerprint = fingerprint,
        updatedAtMs = System.currentTimeMillis(),
      )
    }
  }

  /**
   * A single compare on status: only a reply that is still "streaming" becomes "interrupted", and
   * finished replies are left as they are.
   */
  fun markInterrupted(turn: PersistedChatTurn) {
    dao.transitionMessageStatus(
      messageId = turn.assistantMessageId,
      expectedStatus = "streaming",
      status = "interrupted",
      updatedAtMs = System.currentTimeMillis(),
    )
  }

  /**
   * Returns at most 100 completed user and assistant messages, and at least 1. The order is
   * reversed from the query before decryption.
   */
  fun completedContext(
    turn: PersistedChatTurn,
    limit: Int,
  ): List<ChatHistoryMessage> = dao.completedContext(
    conversationId = turn.conversationId,
    completed = "completed",
    roles = listOf("user", "assistant"),
    limit = limit.coerceIn(1, 100),
  ).asReversed().map { message -> decryptedMessage(turn.accountId, message) }

  /**
   * Only the latest active conversation is checked. Completed local messages in archived
   * conversations do not count.
   */
  fun hasCompletedLocalMessages(accountId: String): Boolean {
    val accountScope = ChatFieldCipher.accountScope(accountId)
    val conversation = dao.latestConversation(
      accountScope = accountScope,
      active = "active",
    ) ?: return false
    return dao.completedMessageCountBySource(
      conversationId = conversation.id,
      source = "local",
      completed = "completed",
    ) > 0
  }

  /**
   * Records a finished local exchange as two steps: startTurn creates the streaming placeholder,
   * then a "completed" checkpoint fills it. Each step runs its own transaction, so a failure in
   * between can leave the placeholder still streaming.
   */
  fun recordCompletedLocalActionAsync(
    accountId: String,
    userContent: String,
    assistantContent: String,
    metadata: String,
  ) {
    executor.execute {
      // Exceptions are swallowed, and there is no callback, so callers get no result.
      runCatching {
        val turn = startTurn(
          accountId = accountId,
          userContent = userContent,
          source = "local",
        )
        checkpointAssistant(
          turn = turn,
          content = assistantContent,
          status = "completed",
          metadata = metadata,
        )
      }
    }
  }

  fun deleteAccountHistoryAsync(accountId: String, onComplete: (Boolean) -> Unit) {
    executor.execute {
      val ok = runCatching {
        // Rows are removed first and the key is deleted after that. If the key deletion fails, the
        // rows are already gone and the callback still reports false.
        dao.hardDeleteAccount(ChatFieldCipher.accountScope(accountId))
        check(cipher.deleteAccountKey(accountId)) {
          "Unable to delete account chat key"
        }
      }.isSuccess
      onComplete(ok)
    }
  }

  /**
   * A null account id clears every cached key. Otherwise only that account's key is cleared.
   */
  fun lockAccount(accountId: String?) {
    if (accountId != null) {
      cipher.clearCachedKey(accountId)
    } else {
      cipher.clearAllCachedKeys()
    }
    // The clear is done again on the executor, so it also runs after any tasks that were already
    // queued before this call.
    executor.execute {
      if (accountId != null) {
        cipher.clearCachedKey(accountId)
      } else {
        cipher.clearAllCachedKeys()
      }
    }
  }

  /**
   * Each field falls back on its own: unreadable content becomes a fixed placeholder text and
   * unreadable metadata becomes "{}". One failure therefore never drops the whole message.
   */
  private fun decryptedMessage(accountId: String, entity: ChatMessageEntity): ChatHistoryMessage =
    ChatHistoryMessage(
      id = entity.id,
      conversationId = entity.conversationId,
      turnId = entity.turnId,
      localSeq = entity.localSeq,
      role = entity.role,
      content = runCatching {
        cipher.decrypt(
          accountId = accountId,
          scope = "message",
          recordId = entity.id,
          field = "content",
          payload = entity.encryptedContent,
        )
      }.getOrDefault("[内容无法解密]"),
      metadata = runCatching {
        cipher.decrypt(
          accountId = accountId,
          scope = "message",
          recordId = entity.id,
          field = "metadata",
          payload = entity.encryptedMetadata,
        )
      }.getOrDefault("{}"),
      status = entity.status,
      source = entity.source,
      modelId = entity.modelId,
      modelVersion = entity.modelVersion,
    )

  companion object {
    // Trailing slashes are trimmed before hashing, so "host/api/" and "host/api" give the same
    // fingerprint. The SHA-256 result is written as 64 lowercase hex characters.
    fun endpointFingerprint(endpoint: String): String = MessageDigest.getInstance("SHA-256")
      .digest(endpoint.trimEnd('/').toByteArray(Charsets.UTF_8))
      .joinToString("") { byte -> "%02x".format(byte) }
  }
}
