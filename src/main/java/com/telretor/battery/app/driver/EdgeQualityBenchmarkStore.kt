/*
 * Keeps at most one benchmark record, as a JSON string under one key in a private preferences
 * file, so each write replaces the previous one. read returns the record only when its scope key
 * matches the caller's scope. Both read and write clamp negative numbers to zero and cut the error
 * code to MAX_ERROR_CODE_LENGTH characters.
 */
package com.telretor.battery.app.driver

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class EdgeQualityBenchmarkStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun read(scope: EdgeQualityBenchmarkScope): EdgeQualityBenchmarkRecord? {
        val raw = preferences.getString(KEY_RESULT, null) ?: return null
        val record =
            runCatching {
                val json = JSONObject(raw)
                EdgeQualityBenchmarkRecord(
                    scopeKey = json.getString("scopeKey"),
                    passed = json.getBoolean("passed"),
                    latencyMs = json.getLong("latencyMs").coerceAtLeast(0),
                    memoryKb = json.getLong("memoryKb").coerceAtLeast(0),
                    errorCode = json.getString("errorCode").take(MAX_ERROR_CODE_LENGTH),
                    completedAtMs = json.getLong("completedAtMs").coerceAtLeast(0),
                )
            }.getOrNull()
        // Unreadable or stale results are dropped so they are not reused for another scope.
        if (record?.scopeKey != scope.key) {
            preferences.edit().remove(KEY_RESULT).apply()
            return null
        }
        return record
    }

    fun write(record: EdgeQualityBenchmarkRecord) {
        val value =
            JSONObject()
                .put("scopeKey", record.scopeKey)
                .put("passed", record.passed)
                .put("latencyMs", record.latencyMs.coerceAtLeast(0))
                .put("memoryKb", record.memoryKb.coerceAtLeast(0))
                .put("errorCode", record.errorCode.take(MAX_ERROR_CODE_LENGTH))
                .put("completedAtMs", record.completedAtMs.coerceAtLeast(0))
        // commit writes synchronously and reports failure, which is turned into an
        // IllegalStateException rather than ignored.
        preferences.edit()
            .putString(KEY_RESULT, value.toString())
            .commit()
            .let { committed ->
                if (!committed) {
                    error("Unable to persist quality benchmark result")
                }
            }
    }

    fun clear() {
        // Removes every entry in this preferences file, not just the stored result.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "driver_edge_quality_benchmark"
        const val KEY_RESULT = "result"
        const val MAX_ERROR_CODE_LENGTH = 80
    }
}
