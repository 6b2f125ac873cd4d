/*
 * Decides whether a new conversation should replace the current one: when a new session is forced,
 * after thirty idle minutes, or when the local calendar day has changed.
 */
package com.telretor.battery.app.driver

import java.time.Instant
import java.time.ZoneId

object ConversationLifecyclePolicy {
    const val IDLE_TIMEOUT_MS: Long = 30 * 60_000L

    fun shouldStartNew(
        lastActivityAtMs: Long?,
        nowMs: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
        requiresNewSession: Boolean = false
    ): Boolean {
        if (requiresNewSession) return true
        // A missing, non-positive or future timestamp keeps the current conversation.
        val lastMs = lastActivityAtMs?.takeIf { it > 0L && nowMs >= it } ?: return false
        if (nowMs - lastMs >= IDLE_TIMEOUT_MS) return true
        val lastDay = Instant.ofEpochMilli(lastMs).atZone(zoneId).toLocalDate()
        val currentDay = Instant.ofEpochMilli(nowMs).atZone(zoneId).toLocalDate()
        return lastDay != currentDay
    }
}
