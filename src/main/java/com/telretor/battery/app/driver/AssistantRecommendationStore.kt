/*
 * Keeps a per-account history of prompt topics in SharedPreferences as a JSON array, and turns it
 * into suggested questions. Every public method derives the key first; a null or blank account id
 * stores nothing and falls back to defaults or false.
 */
package com.telretor.battery.app.driver

import android.content.Context

import org.json.JSONArray

internal class AssistantRecommendationStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "assistant-recommendation-topics-v1",
        Context.MODE_PRIVATE
    )

    fun recordPrompt(accountId: String?, prompt: String) {
        val key = preferenceKey(accountId) ?: return
        val detected = AssistantRecommendationPolicy.topicsForPrompt(prompt)
        if (detected.isEmpty()) return

        // Newly detected topics go first, then stored ones, with duplicates removed and the list
        // capped. Stored [a,b,c,d,e,f] plus detected [g,b] gives [g,b,a,c,d,e].
        val merged = (detected + readTopics(key)).distinct().take(MAX_TOPICS)
        // apply() writes asynchronously, so callers do not wait for disk.
        preferences.edit().putString(key, JSONArray(merged).toString()).apply()
    }

    fun questions(accountId: String?): List<String> {
        // An account with no stored topics also gets the defaults, via questions on an empty list.
        val key = preferenceKey(accountId) ?: return AssistantRecommendationPolicy.defaultQuestions()
        return AssistantRecommendationPolicy.questions(readTopics(key))
    }

    fun isPersonalized(accountId: String?): Boolean {
        val key = preferenceKey(accountId) ?: return false
        return readTopics(key).isNotEmpty()
    }

    fun clear(accountId: String?) {
        val key = preferenceKey(accountId) ?: return
        preferences.edit().remove(key).apply()
    }

    private fun readTopics(key: String): List<String> {
        val raw = preferences.getString(key, null) ?: return emptyList()
        // Malformed stored JSON is treated as having no topics instead of throwing.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Non-string or blank entries are skipped.
                    array.optString(index, "").takeIf(String::isNotBlank)?.let(::add)
                }
            }.distinct().take(MAX_TOPICS)
        }.getOrDefault(emptyList())
    }

    private fun preferenceKey(accountId: String?): String? =
        accountId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { "topics.${ChatFieldCipher.accountScope(it)}" }

    private companion object {
        /**
         * Caps both the stored list and the list that is read back.
         */
        const val MAX_TOPICS = 6
    }
}
