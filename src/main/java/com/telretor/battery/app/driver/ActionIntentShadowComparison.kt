/*
 * Checks that a legacy capability choice and a semantic outcome fit together, then writes them as
 * a JSON object with snake_case keys. Every capability id, whether legacy, chosen or candidate,
 * must be in the caller's enabled set, so json throws IllegalArgumentException rather than emit an
 * unknown id.
 */
package com.telretor.battery.app.driver

import org.json.JSONArray
import org.json.JSONObject

data class ActionIntentShadowComparison(
    val legacyCapabilityId: String?,
    val semanticOutcome: String,
    val semanticCapabilityId: String? = null,
    val semanticCandidateCapabilityIds: List<String> = emptyList(),
) {
    fun json(enabled: Set<String>): JSONObject {
        require(semanticOutcome in setOf("answer", "clarify", "action", "error"))
        // An "action" outcome must carry a capability id and any other outcome must not; for
        // example, "answer" with an id throws.
        require((semanticOutcome == "action") == (semanticCapabilityId != null))
        require(
            semanticCandidateCapabilityIds.size <= 3 &&
                semanticCandidateCapabilityIds.distinct().size == semanticCandidateCapabilityIds.size,
        )
        // Candidates, at most three and with no duplicates, are allowed only for "clarify".
        require(semanticOutcome == "clarify" || semanticCandidateCapabilityIds.isEmpty())
        listOfNotNull(legacyCapabilityId, semanticCapabilityId)
            .plus(semanticCandidateCapabilityIds)
            .forEach { require(it in enabled) }
        // Absent ids become JSON null rather than being left out.
        return JSONObject()
            .put("legacy_capability_id", legacyCapabilityId ?: JSONObject.NULL)
            .put("semantic_outcome", semanticOutcome)
            .put("semantic_capability_id", semanticCapabilityId ?: JSONObject.NULL)
            .put("semantic_candidate_capability_ids", JSONArray(semanticCandidateCapabilityIds))
    }
}
