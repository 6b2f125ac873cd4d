/*
 * Tests ChatHistoryRepository against its Room database. A turn stores a user row and an assistant
 * row, and the assistant reply moves through its status changes under checkpoint calls. Each
 * account keeps one active conversation as conversations are switched, deleted and bound to server
 * sessions, and account data can be deleted. Blocking repository calls run on a worker thread,
 * async ones report through callbacks, and the raw rows are read straight from SQL to check status
 * and encrypted content.
 */
package com.telretor.battery.app.driver

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatHistoryRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = ChatHistoryRepository(context)

    /**
     * Runs the block on a new single-thread executor and waits for its result, so repository calls
     * do not run on the test thread.
     */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * Returns the failure thrown inside offMain, unwrapped from ExecutionException, or null if
     * there was none.
     */
    private fun fails(block: () -> Unit): Throwable? =
        runCatching { offMain(block) }.exceptionOrNull()?.let { (it as? ExecutionException)?.cause ?: it }

    /**
     * Turns a callback call into a return value, and fails if the callback does not fire within 10
     * seconds.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var result: T? = null
        call { result = it; latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Runs raw SQL on the Room database and returns every row as a list of column strings.
     */
    private fun rows(sql: String, vararg args: String): List<List<String?>> = offMain {
        ChatHistoryDatabase.get(context).openHelper.readableDatabase.query(sql, args).use { cursor ->
            generateSequence { if (cursor.moveToNext()) (0 until cursor.columnCount).map(cursor::getString) else null }.toList()
        }
    }

    private fun latest(accountId: String) = offMain { repository.loadLatest(accountId) }

    @Test
    fun turnStoresUserThenAssistantRowsAndCheckpointsTheReply() {
        val first = offMain { repository.startTurn("chat-turn", "最近的换电站在哪", "voice") }
        val second = offMain { repository.startTurn("chat-turn", "还有别的吗", "voice") }
        // A second turn on the same account lands in the same conversation.
        assertEquals(first.conversationId, second.conversationId)
        offMain {
            repository.checkpointAssistant(first, "partial")
            repository.checkpointAssistant(first, "answer", status = "completed")
        }
        // Keeps the stored ciphertext of the completed reply to compare with later.
        val envelope = rows("SELECT encryptedContent FROM messages WHERE id = ?", first.assistantMessageId).single()[0]!!
        // This checkpoint arrives after the reply is completed.
        offMain { repository.checkpointAssistant(first, "late") }

        val snapshot = latest("chat-turn")!!
        assertEquals(first.conversationId, snapshot.conversationId)
        assertEquals(
            listOf(first.userMessageId, first.assistantMessageId, second.userMessageId, second.assistantMessageId),
            snapshot.messages.map { it.id },
        )
        // localSeq counts 1 to 4 across both turns of the conversation.
        assertEquals(listOf(1L, 2L, 3L, 4L), snapshot.messages.map { it.localSeq })
        assertEquals(listOf("user", "assistant", "user", "assistant"), snapshot.messages.map { it.role })
        // The second reply was never checkpointed, so it is still streaming.
        assertEquals(listOf("completed", "completed", "completed", "streaming"), snapshot.messages.map { it.status })
        // A finished reply ignores later checkpoints; stored fields are envelopes, not plaintext.
        assertEquals(envelope, rows("SELECT encryptedContent FROM messages WHERE id = ?", first.assistantMessageId).single()[0])
        assertFalse(envelope.contains("answer"))
        // The context for the second turn holds the completed messages before its reply: both rows
        // of turn one and the second user row.
        assertEquals(
            listOf(first.userMessageId, first.assistantMessageId, second.userMessageId),
            offMain { repository.completedContext(second, 10) }.map { it.id },
        )
        val summary = await<List<ChatConversationSummary>> { repository.recentConversationsAsync("chat-turn", onLoaded = it) }.single()
        // The summary shows the conversation as active with 4 messages.
        assertEquals(listOf(first.conversationId, "active", "4"), listOf(summary.id, summary.status, "${summary.messageCount}"))
    }

    @Test
    fun streamingReplyMovesOnlyThroughAllowedTransitions() {
        val turn = offMain { repository.startTurn("chat-flow", "问题", "agentx") }
        fun status() = rows("SELECT status FROM messages WHERE id = ?", turn.assistantMessageId).single()[0]
        offMain { repository.markInterrupted(turn) }
        assertEquals("interrupted", status())
        // An interrupted reply ignores a completing checkpoint.
        offMain { repository.checkpointAssistant(turn, "ignored", status = "completed") }
        assertEquals("interrupted", status())
        // Resuming puts an interrupted reply back into streaming.
        offMain { repository.resumePublicConsultation(turn) }
        assertEquals("streaming", status())
        val content = rows("SELECT encryptedContent FROM messages WHERE id = ?", turn.assistantMessageId)
        offMain { repository.failAssistantPreservingContent(turn, "{}") }
        assertEquals("failed", status())
        // Failing the reply changes only its status; the encrypted content stays byte for byte the
        // same.
        assertEquals(content, rows("SELECT encryptedContent FROM messages WHERE id = ?", turn.assistantMessageId))
    }

    @Test
    fun activationAndDeletionKeepOneActiveConversationAndLeaveTombstones() {
        val old = offMain { repository.startTurn("chat-switch", "第一段", "local") }
        // After a new conversation is started, the next turn lands in a different conversation.
        assertTrue(await { repository.startNewConversationAsync("chat-switch", it) })
        val current = offMain { repository.startTurn("chat-switch", "第二段", "local") }
        assertNotEquals(old.conversationId, current.conversationId)

        // An unknown conversation id, or a conversation owned by another account, cannot be
        // activated, and the current one stays active.
        assertFalse(await { repository.activateConversationAsync("chat-switch", "missing", it) })
        assertFalse(await { repository.activateConversationAsync("chat-stranger", old.conversationId, it) })
        assertEquals(current.conversationId, latest("chat-switch")!!.conversationId)
        assertTrue(await { repository.activateConversationAsync("chat-switch", old.conversationId, it) })
        assertEquals(old.conversationId, latest("chat-switch")!!.conversationId)

        assertTrue(await { repository.deleteConversationAsync("chat-switch", old.conversationId, it) })
        // Deleting the same conversation twice returns false the second time.
        assertFalse(await { repository.deleteConversationAsync("chat-switch", old.conversationId, it) })
        assertEquals(current.conversationId, latest("chat-switch")!!.conversationId)
        val remaining = await<List<ChatConversationSummary>> { repository.recentConversationsAsync("chat-switch", onLoaded = it) }
        assertEquals(listOf(current.conversationId to "active"), remaining.map { it.id to it.status })
        // The deleted conversation's two messages remain as tombstones with status deleted and
        // deletedAtMs set. SQLite returns the true comparison as 1.
        assertEquals(
            listOf(listOf("deleted", "1"), listOf("deleted", "1")),
            rows("SELECT status, deletedAtMs IS NOT NULL FROM messages WHERE conversationId = ?", old.conversationId),
        )

        // A reopened server session keeps its older timestamp, so an archived conversation ranks
        // above it; deleting another archived one still leaves a single active conversation.
        offMain { repository.linkChatPlatformSession(current, "s-1", "https://agent.test/v2") }
        assertTrue(await { repository.startNewConversationAsync("chat-switch", it) })
        val newer = offMain { repository.startTurn("chat-switch", "第三段", "local") }
        assertTrue(await { repository.startNewConversationAsync("chat-switch", it) })
        val newest = offMain { repository.startTurn("chat-switch", "第四段", "local") }
        // Lets a few milliseconds pass so the activation below is timed after newest was created.
        Thread.sleep(5)
        offMain { repository.activateRemoteConversation("chat-switch", "s-1", "https://agent.test/v2", emptySet(), "t") }
        assertTrue(await { repository.deleteConversationAsync("chat-switch", newer.conversationId, it) })
        val active = await<List<ChatConversationSummary>> { repository.recentConversationsAsync("chat-switch", onLoaded = it) }
            .filter { it.status == "active" }
        // Exactly one conversation is still active, and it is newest, not the reopened one.
        assertEquals(listOf(newest.conversationId), active.map { it.id })
    }

    @Test
    fun deletingAnAccountRemovesItsRowsAndKeyOnly() {
        val gone = offMain { repository.startTurn("chat-gone", "删除我", "voice") }
        val kept = offMain { repository.startTurn("chat-kept", "保留我", "voice") }
        // Deleting an account's history removes its conversation and message rows and its key
        // entry.
        assertTrue(await { repository.deleteAccountHistoryAsync("chat-gone", it) })

        assertEquals(0, rows("SELECT id FROM conversations WHERE accountScope = ?", ChatFieldCipher.accountScope("chat-gone")).size)
        assertEquals(0, rows("SELECT id FROM messages WHERE conversationId = ?", gone.conversationId).size)
        // The other account's two rows and its key stay in place.
        assertEquals(2, rows("SELECT id FROM messages WHERE conversationId = ?", kept.conversationId).size)
        assertNull(latest("chat-gone"))
        val keys = context.getSharedPreferences(ChatFieldCipher.PREFS_NAME, Context.MODE_PRIVATE)
        assertFalse(keys.contains("accountKey.${ChatFieldCipher.accountScope("chat-gone")}"))
        assertTrue(keys.contains("accountKey.${ChatFieldCipher.accountScope("chat-kept")}"))
    }

    @Test
    fun serverSessionsBindToOneConversationEach() {
        val endpoint = "https://agent.test/v2"
        // The test compares fingerprints only through this function and never hard-codes them.
        val fingerprint = ChatHistoryRepository.endpointFingerprint(endpoint)
        val turn = offMain { repository.startTurn("chat-bind", "问题", "agentx") }
        offMain { repository.linkChatPlatformSession(turn, "s-1", "$endpoint/") }
        // The endpoint with a trailing slash and without it links the same session without error.
        // The fingerprint stored is the one of the endpoint without the slash.
        offMain { repository.linkChatPlatformSession(turn, "s-1", endpoint) }
        assertEquals(listOf("s-1", fingerprint), latest("chat-bind")!!.let { listOf(it.chatPlatformSessionId, it.agentXAddressFingerprint) })
        // A conversation already bound to s-1 cannot be bound to another session.
        assertTrue(fails { repository.linkChatPlatformSession(turn, "s-2", endpoint) } is IllegalStateException)

        // A turn that needs an unbound conversation leaves the bound one, which keeps its session.
        val fresh = offMain { repository.startTurn("chat-bind", "新问题", "agentx", requireUnboundConversation = true) }
        assertNotEquals(turn.conversationId, fresh.conversationId)
        // s-1 is already bound to the first conversation, so it cannot be bound to the fresh one
        // too.
        assertTrue(fails { repository.linkChatPlatformSession(fresh, "s-1", endpoint) } is IllegalStateException)

        // A compatible fingerprint reopens the bound conversation under the new endpoint.
        val moved = "https://agent-2.test/v2"
        // Because the old fingerprint is in the accepted set, s-1 reopens its own conversation,
        // and the stored fingerprint becomes the new endpoint's.
        assertEquals(turn.conversationId, offMain { repository.activateRemoteConversation("chat-bind", "s-1", moved, setOf(fingerprint), "t") })
        assertEquals(
            listOf(turn.conversationId, ChatHistoryRepository.endpointFingerprint(moved)),
            latest("chat-bind")!!.let { listOf(it.conversationId, it.agentXAddressFingerprint) },
        )
        // A session no conversation holds gets a new conversation, whose id is returned and which
        // becomes the latest.
        val created = offMain { repository.activateRemoteConversation("chat-bind", "s-3", moved, emptySet(), "标题") }
        assertEquals(listOf(created, "s-3"), latest("chat-bind")!!.let { listOf(it.conversationId, it.chatPlatformSessionId) })

        assertTrue(await { repository.deleteConversationAsync("chat-bind", turn.conversationId, it) })
        // Once its conversation is deleted, s-1 can no longer be activated with an empty
        // fingerprint set; the call throws IllegalStateException.
        assertTrue(fails { repository.activateRemoteConversation("chat-bind", "s-1", moved, emptySet(), "t") } is IllegalStateException)
    }
}
