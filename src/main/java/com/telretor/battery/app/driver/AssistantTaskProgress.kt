/*
 * Turns one JSON record of a delegated assistant task into an immutable value and back into JSON
 * under the same snake_case keys. While parsing, it keeps the free text only for certain agent,
 * data class and audience combinations. The Chinese display label and status are computed on each
 * read from the agent id, capability, status and attempt.
 */
package com.telretor.battery.app.driver

import org.json.JSONArray
import org.json.JSONObject

internal data class AssistantTaskProgress(
    val id: String,
    val agentId: String,
    val status: String,
    val attempt: Int,
    val text: String = "",
    val dataClass: String = "public",
    val audience: String = "",
    val contentKind: String = "",
    val capability: String = "",
) {
    /**
     * For the vehicle-data agent a known capability adds a skill name, e.g. driver_check_data
     * gives 车辆助理 · 车辆体检. An unknown agent falls back to 专业任务.
     */
    val label: String
        get() = when (agentId) {
            "agentx.vehicle-data" -> vehicleSkills[capability]?.let { "车辆助理 · $it" } ?: "车辆助理"
            else -> labels[agentId] ?: "专业任务"
        }

    /**
     * attempt matters only while running: attempt 2 shows 正在重试（第2次）, and 0 or 1 shows 正在处理. Any
     * unlisted status shows 处理中.
     */
    val statusText: String
        get() = when (status) {
            "queued" -> "等待处理"
            "running" -> if (attempt > 1) "正在重试（第${attempt}次）" else "正在处理"
            "succeeded", "completed" -> "已完成"
            "partial" -> "部分完成"
            "failed" -> "处理失败"
            "cancelled" -> "已取消"
            "timed_out" -> "处理超时"
            "interrupted" -> "等待恢复"
            else -> "处理中"
        }

    fun json(): JSONObject = JSONObject()
        .put("invocation_id", id)
        .put("agent_id", agentId)
        .put("status", status)
        .put("attempt", attempt)
        .put("text", text)
        .put("data_class", dataClass)
        .put("audience", audience)
        .put("content_kind", contentKind)
        .put("capability", capability)

    companion object {
        private val labels = mapOf(
            "ev.charging-trip" to "充电与行程",
            "ev.fault-maintenance" to "故障与维护",
            "ev.knowledge-safety" to "安全与知识",
            "agentx.vehicle-data" to "车辆助理",
            "app.capability-action" to "功能操作",
            "ops.after-sales" to "售后服务",
        )
        private val vehicleSkills = mapOf(
            "driver_monitor_data" to "电量与续航",
            "driver_vehicle_id" to "车辆识别",
            "driver_check_data" to "车辆体检",
            "driver_vehicle_data" to "车辆状态",
            "driver_out_data" to "出行统计",
            "driver_user_vehicle" to "我的车辆",
        )

        // Throws if invocation_id is missing or is not 1 to 128 letters, digits, underscores or
        // hyphens. Other fields fall back to defaults: status becomes running and attempt is
        // clamped to 0..100.
        fun parse(json: JSONObject, allowOwner: Boolean = false): AssistantTaskProgress {
            val id = json.getString("invocation_id")
            check(id.matches(Regex("^[A-Za-z0-9_-]{1,128}$"))) { "任务标识无效" }
            val agent = json.optString("agent_id", "")
            // A missing data_class reads as an empty string, not the constructor's public default,
            // so its text is dropped.
            val dataClass = json.optString("data_class")
            val audience = json.optString("audience")
            val contentKind = json.optString("content_kind")
            val ownerAllowedVehicle = allowOwner && audience == "run_owner" && dataClass in setOf("personal_vehicle", "restricted")
            // Text is kept only for public (or owner-permitted) specialist results and the owner's vehicle summary.
            val text = if ((agent in setOf("ev.charging-trip", "ev.fault-maintenance", "ev.knowledge-safety") &&
                    (dataClass == "public" || ownerAllowedVehicle)) ||
                (agent == "agentx.vehicle-data" && ownerAllowedVehicle &&
                    contentKind == "v1_vehicle_summary")
            )
                // Kept text is cut to 30000 characters. For example, restricted text without
                // allowOwner becomes empty.
                json.optString("text").take(30000) else ""
            return AssistantTaskProgress(
                id, agent,
                json.optString("status", "running"),
                json.optInt("attempt", 0).coerceIn(0, 100),
                text, dataClass, audience, contentKind,
                json.optString("capability"),
            )
        }

        // Returns null for a null array. One invalid element makes the whole call throw instead of
        // being skipped.
        fun parseArray(array: JSONArray?, allowOwner: Boolean = false): List<AssistantTaskProgress>? =
            array?.let { List(it.length()) { index -> parse(it.getJSONObject(index), allowOwner) } }
    }
}
