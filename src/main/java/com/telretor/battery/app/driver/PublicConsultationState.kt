/*
 * Holds one turn of a public consultation as an immutable value, merges polled server run bodies
 * into it, and derives display text, progress text and speech priority from its status. A caller
 * builds the first state from a prompt, then passes each server body to snapshot, which returns an
 * updated copy. metadata and fromMetadata save and restore the state through a tagged JSON
 * envelope. The companion's status sets decide which branch each derived property takes.
 */
package com.telretor.battery.app.driver

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every update is a copy. clientTurnId defaults to a fresh random UUID, so a restore must pass the
 * stored value explicitly, as fromMetadata does.
 */
internal data class PublicConsultationState(
    val binding: String,
    val conversationId: String,
    val clientTurnId: String = UUID.randomUUID().toString(),
    val prompt: String,
    val previousRunId: String? = null,
    val continuation: Boolean = false,
    val runId: String? = null,
    val sequence: Long = 0,
    val status: String = "submitting",
    val message: String = "",
    val code: String = "",
    val presentation: PublicConsultationPresentation? = null,
    val nativeContext: NativeAssistantContext? = null,
    val tasks: List<AssistantTaskProgress> = emptyList(),
    val nativeDecision: String? = null,
    val actionConsumed: Boolean = false,
    val vehicleContextKey: String? = null,
    val requestVehicleKey: String? = null
) {
    /**
     * Besides the terminal statuses, the two waiting states also count as settled, even though the
     * run may continue after the user acts.
     */
    val settled: Boolean get() = status in terminalStatuses || status in setOf("waiting_user", "waiting_confirmation")
    /**
     * A follow-up needs a run id to chain from, plus either a clarification request or a completed
     * or partial result. A waiting_user state with any other code does not qualify.
     */
    val canFollowUp: Boolean get() = runId != null && (needsInput || status in setOf("completed", "partial"))
    val needsInput: Boolean get() = status == "waiting_user" && code == "public_clarification_required"
    /**
     * Order matters here. A blank message is silent first, and a clarification request is spoken
     * normally whatever the result. Other unfinished statuses stay silent, and only completed or
     * partial results can rise to SAFETY. For example, status failed with a message gives NONE.
     */
    val speechPriority: PublicConsultationSpeechPriority get() = when {
        message.isBlank() -> PublicConsultationSpeechPriority.NONE
        needsInput -> PublicConsultationSpeechPriority.NORMAL
        status !in setOf("completed", "partial") -> PublicConsultationSpeechPriority.NONE
        presentation?.safetyPriority == true -> PublicConsultationSpeechPriority.SAFETY
        else -> PublicConsultationSpeechPriority.NORMAL
    }

    /**
     * Tries three sources in turn. It uses the message if it is not blank. Otherwise it joins the
     * text of running, succeeded or partial tasks as headed sections. Last comes a fixed notice
     * per status, which is empty for active states.
     */
    fun displayText(): String =
        message.takeIf { it.isNotBlank() }
            ?: tasks.filter { it.text.isNotBlank() && it.status in setOf("running", "succeeded", "partial") }
                .joinToString("\n\n") { "### ${it.label}\n\n${it.text}" }.takeIf { it.isNotBlank() }
            ?: when (status) {
                "waiting_user" -> "这条任务需要登录或其他信息，请使用对应服务入口。"
                "waiting_confirmation" -> "需要确认操作，请先查看待确认事项。"
                in terminalStatuses -> "这条咨询未返回可展示的回答，可以开始新的咨询。"
                else -> ""
            }

    /**
     * Shows one bullet per task. When the run ended as failed, partial, timed out or cancelled,
     * tasks still queued, running, retrying or claimed show that outcome instead of their own
     * status text.
     */
    val progressText: String get() = tasks.joinToString("\n") {
        val label = if (status in setOf("failed", "partial", "timed_out", "cancelled") && it.status in setOf("queued", "running", "retrying", "claimed")) {
            when (status) { "timed_out" -> "处理超时"; "cancelled" -> "已取消"; else -> "处理失败" }
        } else it.statusText
        "• ${it.label}：$label"
    }.takeIf { it.isNotBlank() }
        ?: when (status) {
            "submitting" -> "正在提交问题…"
            "queued" -> "已接收，等待处理…"
            "planning" -> "正在分析问题并分配任务…"
            "waiting_user" -> "等待登录或补充信息"
            "waiting_confirmation" -> "等待操作确认"
            in activeStatuses -> if (presentation?.safetyPriority == true) "正在优先整理安全指导…" else "正在处理…"
            else -> ""
        }

    /**
     * In org.json, putting a null value removes the key, so null optional fields are simply absent
     * from the output.
     */
    fun json(): JSONObject = JSONObject()
        .put("version", 1)
        .put("binding", binding)
        .put("conversationId", conversationId)
        .put("clientTurnId", clientTurnId)
        .put("prompt", prompt)
        .put("previousRunId", previousRunId)
        .put("continuation", continuation)
        .put("runId", runId)
        .put("sequence", sequence)
        .put("status", status)
        .put("message", message)
        .put("code", code)
        .put("presentation", presentation?.json())
        .put("nativeContext", nativeContext?.json())
        .put("tasks", JSONArray(tasks.map { it.json() }))
        .put("nativeDecision", nativeDecision)
        .put("actionConsumed", actionConsumed)
        .put("vehicleContextKey", vehicleContextKey)
        .put("requestVehicleKey", requestVehicleKey)

    /**
     * fromMetadata checks this transport tag before it reads anything else.
     */
    fun metadata(): String = JSONObject()
        .put("transport", "agent-api-v2-public")
        .put("v2", json())
        .toString()

    /**
     * Throws IllegalStateException for a body that names another run id or carries an unknown
     * status, so the caller has to handle that.
     */
    fun snapshot(body: JSONObject): PublicConsultationState {
        check(body.getString("run_id") == runId) { "咨询返回了其他任务的数据" }
        val runStatus = body.getString("status")
        check(runStatus in terminalStatuses || runStatus in activeStatuses || runStatus in setOf("waiting_user", "waiting_confirmation")) { "咨询返回了未知状态" }
        val publicResult = body.optJSONObject("result")
        // A missing result object resets message and code to empty, so text from an earlier
        // snapshot is not kept.
        val publicMessage = publicResult?.optString("message", "") ?: ""
        val publicCode = publicResult?.optString("code", "") ?: ""
        val presentation = PublicConsultationPresentation.parse(body.optJSONObject("presentation"))
        // If the body has no task array, the previous tasks are kept. allowOwner is granted only
        // when this state has a native context.
        val projectedTasks = AssistantTaskProgress.parseArray(
            body.optJSONArray("tasks"),
            allowOwner = nativeContext != null
        ) ?: tasks
        return copy(
            sequence = maxOf(sequence, body.optLong("sequence", 0L)),
            status = runStatus,
            message = publicMessage,
            code = publicCode,
            presentation = presentation,
            tasks = projectedTasks,
            nativeDecision = if (runStatus == "completed") body.optJSONObject("assistant_decision")?.toString() else null
        )
    }

    companion object {
        val terminalStatuses = setOf(
            "completed", "partial", "failed", "cancelled", "timed_out",
            "manual_intervention_required", "completed_with_side_effect"
        )
        val activeStatuses = setOf("queued", "running", "planning", "reconciling", "cancelling")

        /**
         * Any parse or check failure inside runCatching gives null instead of an exception. A
         * different transport tag returns null early.
         */
        fun fromMetadata(raw: String): PublicConsultationState? = runCatching {
            val envelope = JSONObject(raw)
            if (envelope.optString("transport") != "agent-api-v2-public") return null
            val body = envelope.getJSONObject("v2")
            check(body.getInt("version") == 1)
            PublicConsultationState(
                binding = body.getString("binding"),
                conversationId = body.getString("conversationId"),
                clientTurnId = body.getString("clientTurnId"),
                prompt = body.getString("prompt"),
                previousRunId = body.optionalString("previousRunId"),
                continuation = body.getBoolean("continuation"),
                runId = body.optionalString("runId"),
                sequence = body.getLong("sequence"),
                status = body.getString("status"),
                message = body.optString("message"),
                code = body.optString("code"),
                presentation = PublicConsultationPresentation.parse(body.optJSONObject("presentation")),
                nativeContext = NativeAssistantContext.parse(body.optJSONObject("nativeContext")),
                tasks = AssistantTaskProgress.parseArray(
                    body.optJSONArray("tasks"),
                    allowOwner = body.optJSONObject("nativeContext") != null
                ).orEmpty(),
                nativeDecision = body.optionalString("nativeDecision"),
                actionConsumed = body.optBoolean("actionConsumed"),
                vehicleContextKey = body.optionalString("vehicleContextKey"),
                requestVehicleKey = body.optionalString("requestVehicleKey")
            ).also {
                // A malformed turn id throws here, which becomes a null result.
                UUID.fromString(it.clientTurnId)
                check(it.sequence >= 0 && it.prompt.isNotBlank())
                // A continuation must name the run it continues.
                check(!it.continuation || it.previousRunId != null)
                // Run ids must be 1 to 128 letters, digits, underscores or hyphens.
                check(it.runId == null || Regex("^[A-Za-z0-9_-]{1,128}$").matches(it.runId))
                check(it.previousRunId == null || Regex("^[A-Za-z0-9_-]{1,128}$").matches(it.previousRunId))
            }
        }.getOrNull()

        /**
         * Treats a missing key, a blank value or the literal text null as absent, which matches
         * json() leaving null fields out.
         */
        private fun JSONObject.optionalString(name: String): String? =
            optString(name, "").takeIf { it.isNotBlank() && it != "null" }
    }
}
