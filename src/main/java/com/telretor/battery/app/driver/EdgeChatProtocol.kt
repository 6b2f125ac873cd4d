/*
 * Builds the JSON strings sent to the edge chat runtime and checks the JSON events it returns, all
 * tagged with VERSION. The requests cover probing, loading an installed model, a full chat
 * generation and a fixed smoke check. event validates each incoming reply and returns the parsed
 * object unchanged. generationRequest splits the model context into output, prompt reserve and
 * history budgets, then keeps the newest eligible messages that fit. The object holds no mutable
 * state, so each call stands on its own.
 */
package com.telretor.battery.app.driver

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Versioned JSON protocol for edge chat requests and events. */
object EdgeChatProtocol {
    const val VERSION = "edge-chat-v1"
    private const val MIN_INPUT_TOKENS = 128
    private const val PROMPT_RESERVE_TOKENS = 512
    private const val TOKEN_SAFETY_MULTIPLIER = 2
    private const val MESSAGE_OVERHEAD_TOKENS = 8
    /**
     * Each message is cut to this many characters before its cost is estimated, so estimateTokens
     * stays far below Int overflow.
     */
    private const val MAX_MESSAGE_CHARS = 16_000

    fun probeRequest(): String = JSONObject(
        mapOf(
            "schemaVersion" to VERSION,
            "operation" to "probe",
        ),
    ).toString()

    fun loadRequest(model: InstalledEdgeModel): String = JSONObject(
        buildMap {
            put("schemaVersion", VERSION)
            put("modelConfigPath", File(model.directory, "config.json").absolutePath)
            put("backendPreference", JSONArray(listOf("opencl", "cpu")))
            put("contextTokens", model.contextTokens)
            // The output limit is capped at 2048 tokens, the same cap generationRequest applies.
            put("maxOutputTokens", minOf(model.maxOutputTokens, 2_048))
            put("thinkingEnabled", false)
            // The knowledge pack key is added only when the path names an existing regular file;
            // otherwise it is left out.
            model.knowledgePackPath
                ?.takeIf(File::isFile)
                ?.let { put("knowledgePackPath", it.absolutePath) }
        },
    ).toString()

    fun generationRequest(
        runId: String,
        conversationId: String,
        model: InstalledEdgeModel,
        messages: List<ChatHistoryMessage>,
        maxOutputTokens: Int = model.maxOutputTokens,
    ): String {
        // The prompt reserve is 512 tokens, or a quarter of the context if that is smaller: a 4096
        // context gives 512 and a 1024 context gives 256. If model.maxOutputTokens is below 1, the
        // range passed to coerceIn below is empty and it throws.
        val promptReserve = PROMPT_RESERVE_TOKENS.coerceAtMost(model.contextTokens / 4)
        // Clamp the requested output so that the prompt keeps at least MIN_INPUT_TOKENS.
        val outputReserve = maxOutputTokens.coerceIn(
            1,
            minOf(
                model.maxOutputTokens,
                2_048,
                (model.contextTokens - promptReserve - MIN_INPUT_TOKENS).coerceAtLeast(1),
            ),
        )
        // Worked case: context 4096 with 4096 requested gives an output limit of min(model max,
        // 2048, 4096-512-128=3456) = 2048, so the history budget is 4096-2048-512 = 1536.
        val promptBudget = (
            model.contextTokens -
                outputReserve -
                promptReserve
            ).coerceAtLeast(MIN_INPUT_TOKENS)

        // Truncate one oversized final turn, but never silently drop the current
        // user message from an otherwise valid request.
        var remainingTokens = promptBudget
        // Role and content pairs are added with addFirst while walking newest first, so the final
        // order runs from oldest to newest.
        val retained = ArrayDeque<Pair<String, String>>()
        // Only completed, non-blank user or assistant turns count. At most the last 64 of them are
        // walked, from newest back.
        for (message in messages
            .filter { it.status == "completed" && (it.role == "user" || it.role == "assistant") && it.content.isNotBlank() }
            .takeLast(64)
            .asReversed()) {
            val content = message.content.take(MAX_MESSAGE_CHARS)
            val cost = estimateTokens(content)
            // With a 1536 budget, a 500-character message costs 8+1000 = 1008 and fits, leaving
            // 528.
            if (cost <= remainingTokens) {
                retained.addFirst(message.role to content)
                remainingTokens -= cost
                continue
            }
            // Only the newest eligible turn can be truncated. For example, 1536 remaining tokens
            // keep its first (1536-8)/2 = 764 characters.
            if (retained.isEmpty()) {
                val allowedTokens = (remainingTokens - MESSAGE_OVERHEAD_TOKENS).coerceAtLeast(1)
                val allowedChars = (allowedTokens / TOKEN_SAFETY_MULTIPLIER)
                    .coerceAtLeast(1)
                    .coerceAtMost(content.length)
                retained.addFirst(message.role to content.take(allowedChars))
            }
            // An older turn that does not fit ends the walk, even if an earlier, shorter turn
            // would still fit.
            break
        }
        val historyArray = JSONArray().apply {
            retained.forEach { (role, content) ->
                put(JSONObject(mapOf("role" to role, "content" to content)))
            }
        }
        // If no message passed the filter, this throws IllegalArgumentException, so an empty
        // history is never sent.
        require(historyArray.length() > 0) { "At least one completed message is required" }
        return JSONObject(
            mapOf(
                "schemaVersion" to VERSION,
                "runId" to runId,
                "conversationId" to conversationId,
                "modelId" to model.id,
                "messages" to historyArray,
                "maxOutputTokens" to outputReserve,
                "sampling" to JSONObject(
                    mapOf("thinkingEnabled" to false),
                ),
            ),
        ).toString()
    }

    /**
     * Builds a chat generation request with a short fixed prompt, used as a
     * smoke check of the installed model/runtime.
     */
    fun smokeBenchmarkRequest(runId: String, model: InstalledEdgeModel, maxOutputTokens: Int): String {
        require(maxOutputTokens == 32) { "Quality smoke benchmark must generate exactly 32 tokens at most" }
        // conversationId reuses runId here.
        return JSONObject(
            mapOf(
                "schemaVersion" to VERSION,
                "runId" to runId,
                "conversationId" to runId,
                "modelId" to model.id,
                "messages" to JSONArray(
                    listOf(
                        JSONObject(
                            mapOf(
                                "role" to "user",
                                "content" to "请用一句简短中文确认端侧推理运行正常。",
                            ),
                        ),
                    ),
                ),
                "maxOutputTokens" to maxOutputTokens,
                "sampling" to JSONObject(
                    mapOf("thinkingEnabled" to false),
                ),
            ),
        ).toString()
    }

    /**
     * addExact and multiplyExact throw ArithmeticException instead of wrapping. Callers pass at
     * most MAX_MESSAGE_CHARS characters, which costs at most 32008.
     */
    private fun estimateTokens(content: String): Int {
        // Conservative estimate: per-message overhead plus two tokens per character.
        return Math.addExact(MESSAGE_OVERHEAD_TOKENS, Math.multiplyExact(content.length, TOKEN_SAFETY_MULTIPLIER))
    }

    /**
     * Malformed JSON throws from the JSONObject constructor, failed require checks throw
     * IllegalArgumentException, and an unknown type throws IllegalStateException.
     */
    fun event(rawJson: String): JSONObject {
        val event = JSONObject(rawJson)
        require(event.optString("schemaVersion") == VERSION) { "Unsupported edge event protocol" }
        require(event.optString("runId").isNotBlank()) { "Edge generation event is missing runId" }
        return when (event.optString("type")) {
            "started" -> event
            "delta" -> {
                require(event.has("delta")) { "Edge delta event is missing delta" }
                event
            }

            "completed" -> {
                // optLong falls back to -1, so a missing or negative elapsedMs fails this check.
                require(event.has("content") && event.optLong("elapsedMs", -1L) >= 0L) {
                    "Edge completed event is incomplete"
                }
                event
            }

            "error" -> {
                val error = event.optJSONObject("error")
                // An error event needs a nested error object whose code and message are both
                // non-blank.
                require(error != null && error.optString("code").isNotBlank() && error.optString("message").isNotBlank()) {
                    "Invalid edge error event"
                }
                event
            }

            else -> error("Unsupported edge event type")
        }
    }
}
