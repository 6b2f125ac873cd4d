/*
 * Feeds named events with JSON payloads into ProtectedAgentStreamState, one stream per session id.
 * accept returns the text to show for each event, or null, and finishAtEof returns the assembled
 * answer with the stop metadata. Any event out of order, for another session, with a payload type
 * that differs from its name, or of an error kind ends the stream with IllegalStateException. The
 * end is also refused without a stop or without answer text.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtectedAgentStreamStateTest {
    /**
     * Extra fields come after the defaults in mapOf, so a "session_id" field replaces s-1.
     */
    private fun event(type: String, vararg fields: Pair<String, Any>) =
        type to JSONObject(mapOf("type" to type, "session_id" to "s-1", *fields))

    private val start = event("message_start")
    private val stop = event("message_stop", "stop_reason" to "end_turn", "model" to "agent-m", "message_count" to 2, "usage" to JSONObject().put("output_tokens", 9))

    /**
     * Returns each accept result in order; the first exception stops the feed.
     */
    private fun ProtectedAgentStreamState.feed(vararg events: Pair<String, JSONObject>) = events.map { (type, data) -> accept(type, data) }

    @Test
    fun streamAccumulatesAnswerUntilStop() {
        val state = ProtectedAgentStreamState("s-1")
        val shown = state.feed(
            start,
            event("message_status", "phase" to "tool_start", "text" to "  正在查询车辆  "),
            event("queue_status"),
            event("message_delta", "text" to "电量 "),
            event("message_delta", "text" to "80%"),
            stop,
        )
        // Status text is trimmed. Start, queue and stop events show nothing, and deltas are shown
        // as sent, trailing space included.
        assertEquals(listOf(null, "正在查询车辆", null, "电量 ", "80%", null), shown)
        val result = state.finishAtEof()
        assertEquals("电量 80%", result.content)
        // Model, stop reason, message count and usage come from the stop event.
        assertEquals(listOf("agent-m", "end_turn", 2, 9), listOf(result.model, result.stopReason, result.messageCount, result.usage.getInt("output_tokens")))
    }

    @Test
    fun outOfOrderMismatchedAndErrorEventsEndTheStream() {
        // In order: a delta before start, a second start, another session, a payload type unlike
        // the event name, an empty delta, status phase "done", an event after stop, stop reason
        // max_tokens, and an unknown event type.
        val broken = listOf(
            listOf(event("message_delta", "text" to "x")),
            listOf(start, start),
            listOf(event("message_start", "session_id" to "s-2")),
            listOf("message_start" to JSONObject().put("type", "message_delta")),
            listOf(start, event("message_delta", "text" to "")),
            listOf(start, event("message_status", "phase" to "done", "text" to "x")),
            listOf(start, event("message_delta", "text" to "x"), stop, event("queue_status")),
            listOf(start, event("message_stop", "stop_reason" to "max_tokens")),
            listOf(start, event("tool_call")),
        )
        broken.forEach { events -> assertThrows(IllegalStateException::class.java) { ProtectedAgentStreamState("s-1").feed(*events.toTypedArray()) } }
        val error = assertThrows(IllegalStateException::class.java) {
            ProtectedAgentStreamState("s-1").feed(start, event("message_error", "message" to "  额度不足  "))
        }
        // The error's text is trimmed into the exception message.
        assertEquals("额度不足", error.message)

        // The end needs a stop and some answer text.
        listOf(listOf(start), listOf(start, stop)).forEach { events ->
            val state = ProtectedAgentStreamState("s-1").apply { feed(*events.toTypedArray()) }
            assertThrows(IllegalStateException::class.java) { state.finishAtEof() }
        }
    }
}
