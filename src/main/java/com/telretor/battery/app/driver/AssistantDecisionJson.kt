/*
 * Turns a decoded JSON object into an AssistantDecision, throwing IllegalStateException at the
 * first field that is missing, mistyped, blank or too long. Strings are trimmed before the length
 * check, and both ids must parse as UUIDs. Arguments are copied shallowly with no checks.
 */
package com.telretor.battery.app.driver

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object AssistantDecisionJson {
    fun parse(json: JSONObject): AssistantDecision {
        val schemaVersion = json.requiredString("schema_version", 80)
        val decisionId = json.requiredString("decision_id", 80).requireUuid()
        val clientTurnId = json.requiredString("client_turn_id", 80).requireUuid()
        val catalogVersion = json.requiredString("catalog_version", 128)
        val outcome = json.requiredString("outcome", 24)
        val capabilityId = json.optionalString("capability_id", 128)
        // optJSONArray gives null for a missing or non-array field, so both cases fail here; at
        // most 16 items of up to 128 characters each.
        val candidateCapabilityIds = json.optJSONArray("candidate_capability_ids")?.stringList(16, 128)
            ?: error("candidate_capability_ids must be an array")
        // Items are compared after trimming, so ["a", " a"] counts as a duplicate.
        check(candidateCapabilityIds.distinct().size == candidateCapabilityIds.size) {
            "candidate_capability_ids must be unique"
        }
        // Nested objects, arrays and JSONObject.NULL values are kept as org.json values, not
        // converted.
        val arguments = json.optJSONObject("arguments")?.toMap() ?: error("arguments must be an object")
        return AssistantDecision(
            schemaVersion = schemaVersion,
            decisionId = decisionId,
            clientTurnId = clientTurnId,
            catalogVersion = catalogVersion,
            outcome = outcome,
            capabilityId = capabilityId,
            candidateCapabilityIds = candidateCapabilityIds,
            arguments = arguments,
        )
    }

    private fun JSONObject.requiredString(name: String, maximum: Int): String =
        optionalString(name, maximum) ?: error("$name is required")

    private fun JSONObject.optionalString(name: String, maximum: Int): String? =
        when (val value = opt(name)) {
            // A missing key and an explicit JSON null both count as absent.
            null, JSONObject.NULL -> null
            is String -> value.trim().takeIf { it.isNotEmpty() && it.length <= maximum } ?: error("$name is invalid")
            else -> error("$name must be a string")
        }

    private fun JSONArray.stringList(maximumItems: Int, maximumLength: Int): List<String> {
        check(length() <= maximumItems) { "too many items" }
        return (0 until length()).map { index ->
            val value = opt(index)
            // Numbers and null items throw rather than being converted to text.
            check(value is String) { "item must be a string" }
            value.trim().also { check(it.isNotEmpty() && it.length <= maximumLength) { "item is invalid" } }
        }
    }

    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associateWith { key -> opt(key) }

    // Validates the UUID format but keeps the original text.
    private fun String.requireUuid(): String {
        // Any parse failure gives the same message, which omits the field name.
        runCatching { UUID.fromString(this) }
            .getOrElse { error("id must be a UUID") }
        return this
    }
}
