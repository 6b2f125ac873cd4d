/*
 * Validates and holds a consultation presentation. parse accepts only a JSON object with exactly
 * schema_version 1, a priority and one to three known topics, and gives null otherwise. json
 * writes that same shape back.
 */
package com.telretor.battery.app.driver

import org.json.JSONArray
import org.json.JSONObject

internal data class PublicConsultationPresentation(
    val priority: String,
    val topics: List<String>,
) {
    /**
     * Emits exactly the three keys that parse demands, with the version as the Int 1, so an
     * instance that passed parse round-trips unchanged.
     */
    fun json(): JSONObject = JSONObject()
        .put("schema_version", 1)
        .put("priority", priority)
        .put("topics", JSONArray(topics))

    val safetyPriority: Boolean
        get() = priority == "safety"

    val title: String
        get() = if (safetyPriority) {
            "\u5b89\u5168\u4f18\u5148 \u00b7 \u8bf7\u5148\u67e5\u770b\u6307\u5bfc"
        } else {
            // getValue throws for a topic outside these four keys; parse admits only these four,
            // but the constructor checks nothing.
            topics.joinToString(" \u00b7 ") { topic ->
                mapOf(
                    "charging" to "\u5145\u7535\u4e0e\u884c\u7a0b",
                    "fault" to "\u6545\u969c\u4e0e\u7ef4\u62a4",
                    "safety" to "\u5b89\u5168\u4e0e\u77e5\u8bc6",
                    "general" to "\u516c\u5f00\u77e5\u8bc6",
                ).getValue(topic)
            }
        }

    companion object {
        fun parse(raw: JSONObject?): PublicConsultationPresentation? {
            if (raw == null) return null
            // A topics value that is not an array, or any other throwable raised in this block,
            // ends as null.
            return try {
                // Extra or missing keys fail the set test, and a version given as the string "1"
                // or as 1.5 is not equal to the Int 1.
                if (
                    raw.keys().asSequence().toSet() != setOf("schema_version", "priority", "topics") ||
                    raw.opt("schema_version") != 1 ||
                    raw.opt("schema_version") is Boolean
                ) {
                    return null
                }
                val priority = raw.getString("priority")
                if (priority !in setOf("normal", "safety")) return null
                val rawTopics = raw.getJSONArray("topics")
                if (rawTopics.length() !in 1..3) return null
                val topics = (0 until rawTopics.length()).map { index -> rawTopics.getString(index) }
                if (topics.distinct().size != topics.size) return null
                if (topics.any { it !in setOf("charging", "fault", "safety", "general") }) return null
                // A safety priority demands topics of exactly [safety], while a normal priority
                // may still list safety alongside other topics.
                if (priority == "safety" && topics != listOf("safety")) return null
                PublicConsultationPresentation(priority, topics)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
