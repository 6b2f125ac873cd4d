/*
 * Runs an assistant consultation over HTTP and returns its final state. When the state has no
 * runId, run creates or continues a run. It then polls the run snapshot and follows its
 * server-sent events, passing each new state to checkpoint. requestText handles both polling and
 * streaming: before each request it checks the authorization headers, then forwards selected
 * headers and enforces size limits. checkCurrent is invoked before every pass, around each request
 * and during reads.
 */
package com.telretor.battery.app.driver

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import org.json.JSONObject

internal class PublicConsultationClient(
    private val endpoint: String,
    private val headers: () -> Map<String, String>,
    private val checkCurrent: () -> Unit,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val pause: () -> Unit = { Thread.sleep(1_000) },
    private val allowAnonymousPublic: Boolean = false
) {
    // Returns as soon as a snapshot is settled. After 180 passes without that, it throws an
    // IOException. Exceptions that are not IOExceptions escape at once.
    fun run(initial: PublicConsultationState, checkpoint: (PublicConsultationState) -> Unit): PublicConsultationState {
        var state = initial
        var consecutiveFailures = 0
        repeat(180) {
            checkCurrent()
            try {
                if (state.runId == null) {
                    // The state is checkpointed before the POST, so the stored state already holds
                    // the clientTurnId that the request sends.
                    checkpoint(state)
                    // A continuation posts to the previous run's continue path with only the turn
                    // id, conversation and prompt. Mode, public_only, context and previous_run_id
                    // are sent only for new runs.
                    val path = if (state.continuation) {
                        "/v2/assistant/runs/${state.previousRunId}/continue"
                    } else "/v2/assistant/runs"
                    val body = JSONObject()
                        .put("client_turn_id", state.clientTurnId)
                        .put("conversation_id", state.conversationId)
                        .put("prompt", state.prompt)
                    if (!state.continuation) {
                        body.put("mode", "interactive")
                            .put("public_only", state.nativeContext == null)
                        state.nativeContext?.let { body.put("assistant_context", it.json()) }
                        state.previousRunId?.let { body.put("previous_run_id", it) }
                    }

                    val created = request(path, state, body)
                    val runId = created.getString("run_id")
                    // The id is later placed in URL paths, so only 1 to 128 letters, digits,
                    // underscores or hyphens pass. For example, "run_42" passes, while "a/b"
                    // throws IllegalStateException.
                    check(Regex("^[A-Za-z0-9_-]{1,128}$").matches(runId)) {
                        "咨询任务标识无效"
                    }
                    state = state.copy(runId = runId, status = "queued")
                    checkpoint(state)
                }

                val base = "/v2/assistant/runs/${state.runId}"
                state = state.snapshot(request(base, state))
                checkpoint(state)
                if (state.settled) return state
                try {
                    // Events resume after the stored sequence. Reading stops on EOF or on a
                    // terminal or waiting event, and then the next pass polls the snapshot again.
                    requestText(
                        "$base/events?after=${state.sequence}&follow=true",
                        state,
                        stream = true
                    ) { eventName, event ->
                        if (eventName == "system_degraded") return@requestText
                        state = state.applyProgressEvent(eventName, event)
                        checkpoint(state)
                    }
                } catch (error: PublicConsultationHttpError) {
                    // 410 is tolerated; the next pass polls the run snapshot again.
                    if (error.status != 410) throw error
                }
                // Reaching this point resets the counter, so only three failing passes in a row
                // end the run.
                consecutiveFailures = 0
                pause()
            } catch (error: IOException) {
                // HTTP statuses outside this set, such as 401 or 404, propagate immediately. Plain
                // IOExceptions, such as timeouts, are retried.
                if (error is PublicConsultationHttpError && error.status !in setOf(408, 429, 500, 502, 503, 504)) {
                    throw error
                }
                // For example, failures on passes 4, 5 and 6 rethrow the error from pass 6.
                if (++consecutiveFailures >= 3) throw error
                checkCurrent()
                pause()
            }
        }
        throw IOException("咨询仍在处理中，可点击恢复查看结果。")
    }

    private fun request(path: String, state: PublicConsultationState, body: JSONObject? = null): JSONObject {
        return JSONObject(requestText(path, state, body, stream = false))
    }

    private fun requestText(
        path: String,
        state: PublicConsultationState,
        body: JSONObject? = null,
        stream: Boolean = false,
        onEvent: ((String, JSONObject) -> Unit)? = null
    ): String {
        checkCurrent()
        val requestHeaders = headers()
        // Requires an Authorization value of "Bearer " followed by at least one character, so
        // "Bearer " alone does not count.
        val authenticated = requestHeaders.any { (name, value) ->
            name.equals("Authorization", ignoreCase = true) &&
                value.startsWith("Bearer ", ignoreCase = true) &&
                value.length > "Bearer ".length
        }
        // Anonymous access needs the flag, no native context and no Authorization header at all. A
        // malformed Authorization header is therefore refused rather than treated as anonymous.
        val publicContract = allowAnonymousPublic &&
            state.nativeContext == null &&
            requestHeaders.keys.none { it.equals("Authorization", ignoreCase = true) }
        check(authenticated || publicContract) {
            "公开咨询需要有效登录，请重新登录后再恢复。"
        }
        val connection = open(URL(endpoint.trimEnd('/') + path))
        try {
            connection.apply {
                connectTimeout = 8_000
                readTimeout = if (stream) 30_000 else 15_000
                // Redirects are not followed, so a 3xx status falls outside 200..299 and becomes
                // PublicConsultationHttpError.
                instanceFollowRedirects = false
                requestMethod = if (body == null) "GET" else "POST"
                requestHeaders
                    .filterKeys {
                        // X-Driver-Vehicle-Id is forwarded only on POSTs whose state has a native
                        // context.
                        it.lowercase(Locale.ROOT) in setOf("authorization", "x-api-key", "content-type") ||
                            (body != null && state.nativeContext != null &&
                                it.equals("X-Driver-Vehicle-Id", ignoreCase = true))
                    }
                    .forEach { (name, value) -> setRequestProperty(name, value) }
                setRequestProperty("X-Conversation-Key", state.conversationId)
                setRequestProperty("Accept", if (stream) "text/event-stream" else "application/json")
                // Repeats the after query value for streams resuming past sequence 0.
                if (stream && state.sequence > 0) setRequestProperty("Last-Event-ID", state.sequence.toString())
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
                }
            }
            val status = connection.responseCode
            checkCurrent()
            if (status !in 200..299) throw PublicConsultationHttpError(status)
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                if (!stream) {
                    val output = StringBuilder()
                    val buffer = CharArray(4096)
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        checkCurrent()
                        // The limit is checked before appending. For example, 1,999,000 chars held
                        // plus a 4096-char read throws.
                        if (output.length + read > 2_000_000) {
                            throw IllegalStateException("咨询响应超过大小限制")
                        }
                        output.appendRange(buffer, 0, read)
                    }
                    output.toString()
                } else {
                    var eventName = ""
                    val data = mutableListOf<String>()
                    var size = 0
                    while (true) {
                        checkCurrent()
                        val line = reader.readLine() ?: break
                        when {
                            line.startsWith("event:") -> eventName = line.substringAfter(':').trim()
                            line.startsWith("data:") -> {
                                // Counts the full data lines, including the "data:" prefix, of the
                                // current event only. The count resets after each dispatched
                                // event.
                                size += line.length
                                if (size > 2_000_000) throw IllegalStateException("咨询事件超过大小限制")
                                data += line.substringAfter(':').trimStart()
                            }
                            // A blank line ends an event, and its data lines are joined with
                            // newlines and parsed as one JSON object. Blank lines with no pending
                            // data are ignored.
                            line.isBlank() && data.isNotEmpty() -> {
                                onEvent?.invoke(eventName, JSONObject(data.joinToString("\n")))
                                data.clear()
                                size = 0
                                // Stop reading once the run is finished or waits for the user.
                                if (eventName.removePrefix("run.") in PublicConsultationState.terminalStatuses ||
                                    eventName in setOf("run.waiting_user", "run.waiting_confirmation")) break
                                // Reset so that a following event without an event: line gets an
                                // empty name.
                                eventName = ""
                            }
                        }
                    }
                    ""
                }
            }
        } finally {
            // Runs on success, on an error status and on any exception.
            connection.disconnect()
        }
    }
}
