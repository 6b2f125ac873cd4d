package com.telretor.battery.app.driver

import org.json.JSONArray
import org.json.JSONObject

/**
 * What the app offers a native (not public-only) run: the decision contract, its capability
 * catalog version, the enabled capability ids and the routing mode. It is sent as the run's
 * "assistant_context" and kept in the stored state; json() output parses back to an equal value.
 */
internal data class NativeAssistantContext(
    val catalogVersion: String,
    val capabilityIds: List<String>,
    val routingMode: String = "keyword",
) {
    fun json(): JSONObject = JSONObject()
        .put("schema_version", AssistantIntentContract.decisionSchemaVersion)
        .put("platform", AssistantIntentContract.platform)
        .put("catalog_version", catalogVersion)
        .put("capability_ids", JSONArray(capabilityIds))
        .put("routing_mode", routingMode)

    companion object {
        /**
         * Null for a null object, another schema or platform, or any missing or malformed field.
         */
        fun parse(raw: JSONObject?): NativeAssistantContext? = raw?.let {
            runCatching {
                check(it.getString("schema_version") == AssistantIntentContract.decisionSchemaVersion)
                check(it.getString("platform") == AssistantIntentContract.platform)
                val ids = it.getJSONArray("capability_ids")
                val routingMode = it.getString("routing_mode")
                check(routingMode in AssistantIntentContract.routingModes)
                NativeAssistantContext(
                    it.getString("catalog_version"),
                    List(ids.length()) { index -> ids.getString(index) },
                    routingMode,
                )
            }.getOrNull()
        }
    }
}
