/*
 * Feed events to accept in arrival order: message_start must come first and message_stop last, and
 * then finishAtEof builds the result. Every violation throws IllegalStateException, so one bad
 * event aborts the stream.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject

/**
 * Validates the sequence of agent stream events for one session and
 * accumulates the answer text until the stream ends.
 */
internal class ProtectedAgentStreamState(private val expectedSessionId: String) {
    /**
     * Joins every message_delta text; it is trimmed only in finishAtEof.
     */
    private val accumulated = StringBuilder()
    /**
     * Set by message_start; every event except message_error requires it.
     */
    private var started = false
    /**
     * Once set, accept rejects all further events.
     */
    private var stopped = false
    private var model = ""
    private var stopReason = ""
    private var usage = JSONObject()
    private var messageCount = 0

    /**
     * Returns text to show at once (a delta fragment or trimmed status text), or null for start,
     * stop and queue events.
     */
    fun accept(event: String, data: JSONObject): String? {
        check(!stopped) { "Agent 流在结束事件后仍返回了数据" }
        check(data.optString("type") == event) { "Agent 流事件类型不一致" }
        return when (event) {
            "message_start" -> {
                check(!started) { "Agent 流重复开始" }
                // The session id is checked on start, stop and status events, not on deltas.
                requireExpectedSession(data)
                started = true
                null
            }
            "message_stop" -> {
                check(started) { "Agent 流在开始前结束" }
                requireExpectedSession(data)
                stopReason = data.optString("stop_reason")
                // A stop reason other than end_turn throws before stopped is set, so finishAtEof
                // fails too.
                check(stopReason == "end_turn") { "Agent 流未正常结束" }
                model = data.optString("model")
                usage = data.optJSONObject("usage") ?: JSONObject()
                // A missing or negative count becomes 0, e.g. -3 gives 0.
                messageCount = data.optInt("message_count").coerceAtLeast(0)
                stopped = true
                null
            }
            "message_delta" -> {
                check(started) { "Agent 流在开始前返回回答内容" }
                val text = data.optString("text")
                // Whitespace-only fragments pass and are appended.
                check(text.isNotEmpty()) { "Agent 流返回空回答片段" }
                accumulated.append(text)
                text
            }
            "message_status" -> {
                check(started) { "Agent 流在开始前返回执行状态" }
                requireExpectedSession(data)
                val phase = data.optString("phase")
                check(phase == "tool_start" || phase == "tool_complete") { "Agent 流执行状态阶段无效" }
                // After trimming, the status text must be 1 to 120 characters long.
                data.optString("text").trim().also {
                    check(it.isNotEmpty() && it.length <= 120) { "Agent 流执行状态文案无效" }
                }
            }
            "queue_status" -> {
                check(started) { "Agent 流在开始前返回排队状态" }
                null
            }
            "message_error" -> {
                // Cut to 300 characters; a blank message falls back to a default. This is thrown
                // even before start.
                val message = data.optString("message")
                    .trim()
                    .take(300)
                    .ifBlank { "Agent 流式回答暂时不可用" }
                throw IllegalStateException(message)
            }
            else -> throw IllegalStateException("Agent 流返回了未支持的事件")
        }
    }

    fun finishAtEof(): ProtectedAgentStreamResult {
        // Fails when the input ended without message_stop.
        check(started && stopped) { "Agent 流未正常结束" }
        // Newline-only deltas trim to empty and throw below.
        val content = accumulated.toString().trim()
        check(content.isNotEmpty()) { "Agent 流没有返回回答内容" }
        return ProtectedAgentStreamResult(
            content = content,
            model = model,
            stopReason = stopReason,
            usage = usage,
            messageCount = messageCount
        )
    }

    private fun requireExpectedSession(data: JSONObject) {
        check(data.optString("session_id") == expectedSessionId) { "Agent 流返回了其他会话的数据" }
    }
}
