/*
 * Rejects repeated decision ids, remembering only the newest capacity ids; calls synchronize on
 * the instance.
 */
package com.telretor.battery.app.driver

class AssistantDecisionLedger(private val capacity: Int = 128) {
    private val decisionIds = linkedSetOf<String>()

    @Synchronized
    fun claim(decisionId: String): Boolean {
        if (!decisionIds.add(decisionId)) return false
        // Capacity below one acts as one.
        while (decisionIds.size > capacity.coerceAtLeast(1)) decisionIds.remove(decisionIds.first())
        return true
    }

    @Synchronized
    fun clear() = decisionIds.clear()
}
