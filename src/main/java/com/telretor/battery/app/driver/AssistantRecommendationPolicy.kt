/*
 * Maps a user prompt to at most three topic ids by keyword checks, then turns topics into at most
 * two suggested questions, padding with default questions.
 */
package com.telretor.battery.app.driver

internal object AssistantRecommendationPolicy {
    private val defaultQuestions = listOf(
        "找一个顺路的快充站",
        "帮我检查一下车况"
    )

    /**
     * Keys match the ids emitted by topicsForPrompt; unknown topics have no entry and are dropped.
     */
    private val topicQuestions = linkedMapOf(
        "vehicle-status" to "帮我看看当前车辆状态",
        "charging" to "帮我找附近合适的充电站",
        "battery" to "帮我分析一下电池健康",
        "repair" to "车辆故障时应该怎么处理",
        "maintenance" to "帮我看看近期保养建议",
        "navigation" to "帮我规划一条更顺路的路线",
        "driving" to "总结一下我最近的用车情况"
    )

    fun topicsForPrompt(prompt: String): List<String> {
        // Lowercasing and removing all whitespace lets keywords match regardless of spacing; a
        // blank prompt yields no topics.
        val normalized = prompt.lowercase().filterNot { it.isWhitespace() }
        if (normalized.isBlank()) return emptyList()

        val topics = mutableListOf<String>()
        fun addIf(topic: String, keywords: List<String>) {
            if (keywords.any(normalized::contains)) topics.add(topic)
        }

        // Topics come out in the order of these checks, not their position in the prompt, and
        // take(3) keeps the first three.
        addIf("vehicle-status", listOf("", "", "", "", "", "", "", ""))
        addIf("charging", listOf("", "", "", "", "", ""))
        addIf("battery", listOf("", "", "", ""))
        addIf("repair", listOf("", "", "", "", "", ""))
        addIf("maintenance", listOf("", "", ""))
        addIf("navigation", listOf("", "", "", "", "", ""))
        addIf("driving", listOf("", "", "", "", "", "", ""))
        return topics.distinct().take(3)
    }

    /**
     * For example, ["battery"] gives the battery question plus the first default, and an empty
     * list gives both defaults.
     */
    fun questions(topics: List<String>): List<String> =
        topics.mapNotNull(topicQuestions::get)
            .distinct()
            .plus(defaultQuestions)
            .distinct()
            .take(2)

    fun defaultQuestions(): List<String> = defaultQuestions
}
