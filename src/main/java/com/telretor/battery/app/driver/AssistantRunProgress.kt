/*
 * Folds one streamed run event into a PublicConsultationState and returns an updated copy, leaving
 * the receiver unchanged. It first checks that the event belongs to this run and has a positive
 * sequence, then ignores any event that is not newer than the state. For newer events it advances
 * the sequence, updates the status on lifecycle events, and inserts or updates a task entry keyed
 * by invocation id.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject

internal fun PublicConsultationState.applyProgressEvent(
    type: String,
    event: JSONObject,
): PublicConsultationState {
    if (event.getString("run_id") != runId) throw IllegalStateException("事件不属于当前咨询")
    val eventSequence = event.getLong("sequence")
    if (eventSequence <= 0) throw IllegalStateException("咨询事件序号无效")
    // Duplicate or out-of-order events return the state unchanged; a state at sequence 7 ignores
    // events numbered 7 or 5.
    if (eventSequence <= sequence) return this
    // The sequence advances even when the event has no payload or its type is not handled below.
    var next = copy(sequence = eventSequence)
    val payload = event.optJSONObject("payload") ?: return next
    if (type in setOf("run.created", "run.planning", "run.running")) {
        val status = payload.optString("status")
        if (status in PublicConsultationState.activeStatuses) next = next.copy(status = status)
    }
    // Owner-only restricted content counts only when a native context is present.
    val restrictedOwner = nativeContext != null &&
        payload.optString("audience") == "run_owner" &&
        event.optString("data_class") in setOf("personal_vehicle", "restricted")
    // Because && binds tighter than ||, run.progress passes whatever its data class, and only
    // agent.response.progress is gated on public data or restrictedOwner.
    if (type == "run.progress" || type == "agent.response.progress" &&
        (event.optString("data_class") == "public" || restrictedOwner)
    ) {
        val invocationId = payload.optString("invocation_id")
            .ifBlank { event.optString("invocation_id") }
        if (invocationId.isBlank()) return next
        val existing = tasks.firstOrNull { it.id == invocationId }
        val attempt = payload.optInt("attempt", existing?.attempt ?: 0)
        // The attempt falls back to the stored one, and an event for an older attempt is dropped;
        // with attempt 2 stored, an event with attempt 1 changes nothing.
        if (existing != null && attempt < existing.attempt) return next
        // Response text is cut to 30,000 characters. For run.progress, the stored text is cleared
        // when the attempt rises or the status is retrying, and otherwise kept; with attempt 1
        // stored, an event with attempt 2 yields empty text.
        val task = AssistantTaskProgress.parse(
            JSONObject()
                .put("invocation_id", invocationId)
                .put("agent_id", payload.optString("agent_id").ifBlank { existing?.agentId ?: "" })
                .put("status", payload.optString("status").ifBlank { existing?.status ?: "running" })
                .put("attempt", attempt)
                .put(
                    "text",
                    if (type == "agent.response.progress") payload.optString("text").take(30_000)
                    else if (attempt > (existing?.attempt ?: 0) ||
                        payload.optString("status").ifBlank { existing?.status ?: "running" } == "retrying"
                    ) ""
                    else existing?.text.orEmpty(),
                )
                .put(
                    "data_class",
                    if (type == "agent.response.progress") event.optString("data_class")
                    else existing?.dataClass ?: "public",
                )
                .put(
                    "audience",
                    if (type == "agent.response.progress") payload.optString("audience")
                    else existing?.audience.orEmpty(),
                )
                .put(
                    "content_kind",
                    if (type == "agent.response.progress") payload.optString("content_kind")
                    else existing?.contentKind.orEmpty(),
                )
                .put(
                    "capability",
                    payload.optString("capability").ifBlank { existing?.capability.orEmpty() },
                ),
            nativeContext != null,
        )
        // A new invocation is appended, and a known one is replaced where it sits, so task order
        // is preserved.
        next = next.copy(
            tasks = if (existing == null) next.tasks + task else next.tasks.map {
                if (it.id == invocationId) task else it
            },
        )
    }
    return next
}
