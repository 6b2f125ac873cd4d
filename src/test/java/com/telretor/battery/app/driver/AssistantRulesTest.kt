/*
 * Tests the assistant's decision pipeline and its text rules. A streamed assistant_decision is
 * parsed by AssistantDecisionJson, then checked by AssistantDecisionPolicy in a fixed order
 * against the current turn, the catalog and the foreground state, and then claimed in a bounded
 * AssistantDecisionLedger. Other tests cover how spoken text becomes an action, through which
 * wording is explicit, normalizing misheard words, matching a single rule and resolving route
 * aliases. They also cover which capabilities may run without confirmation, filtering route
 * parameters, and picking recommended questions.
 */
package com.telretor.battery.app.driver

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AssistantRulesTest {
    /**
     * Every decision must echo this client turn id, or it is rejected as stale.
     */
    private val turn = "00000000-0000-4000-8000-000000000001"

    /**
     * By default a capability is enabled, opens the h5Route named after its id, and has the auto
     * policy.
     */
    private fun capability(id: String, enabled: Boolean = true, action: AssistantAction = AssistantAction("h5Route", id), policy: String = "auto") =
        AssistantCapability(id, enabled, "", emptyList(), emptyList(), AssistantFeatureCard(id, "", "icon"), action, policy)

    /**
     * payment is the only disabled entry, so it is the case used for DISABLED_CAPABILITY.
     */
    private val catalog = listOf(capability("battery"), capability("repair"), capability("cbdMap"), capability("payment", enabled = false))

    /**
     * Builds a decision that passes every check. id fills the last twelve digits of decision_id,
     * so id = 2 gives 00000000-0000-4000-8000-000000000002. Different ids count as separate
     * decisions for the ledger.
     */
    private fun decisionJson(outcome: String = "action", capabilityId: String? = "battery", candidates: List<String> = emptyList(), id: Int = 2) =
        JSONObject()
            .put("schema_version", AssistantIntentContract.decisionSchemaVersion)
            .put("decision_id", "00000000-0000-4000-8000-%012d".format(id))
            .put("client_turn_id", turn)
            .put("catalog_version", "cat-1")
            .put("outcome", outcome)
            .put("capability_id", capabilityId ?: JSONObject.NULL)
            .put("candidate_capability_ids", JSONArray(candidates))
            .put("arguments", JSONObject())

    /**
     * Feeds the events to a fresh stream state in the given order, then resolves against turn and
     * catalog version cat-1.
     */
    private fun stream(vararg events: Pair<String, JSONObject>, foreground: Boolean = true, ledger: AssistantDecisionLedger = AssistantDecisionLedger()) =
        AssistantDecisionStreamState().apply { events.forEach { (name, data) -> accept(name, data) } }
            .resolve(turn, "cat-1", catalog, foreground, ledger)

    private val stop = "message_stop" to JSONObject()

    private fun rejected(reason: AssistantDecisionRejection) = AssistantDecisionResolution.Rejected(reason)

    @Test
    fun streamWithOneValidDecisionAndMessageStopIsAccepted() {
        // A ping event in the stream is ignored.
        val accepted = stream("ping" to JSONObject(), "assistant_decision" to decisionJson(), stop)
            as AssistantDecisionResolution.Accepted
        assertEquals("battery", accepted.capability!!.id)
        assertEquals(turn, accepted.decision.clientTurnId)
    }

    @Test
    fun streamRejectsMalformedSequences() {
        val decision = "assistant_decision" to decisionJson()
        // A stop with no decision gives NoDecision, and no stop at all counts as an unterminated
        // stream.
        assertEquals(AssistantDecisionResolution.NoDecision, stream(stop))
        assertEquals(rejected(AssistantDecisionRejection.STREAM_NOT_TERMINATED), stream())
        assertEquals(rejected(AssistantDecisionRejection.MULTIPLE_DECISIONS), stream(decision, decision, stop))
        // A decision event whose payload fails to parse, and a decision that arrives after
        // message_stop, are both INVALID_EVENT.
        assertEquals(rejected(AssistantDecisionRejection.INVALID_EVENT), stream("assistant_decision" to JSONObject(), stop))
        assertEquals(rejected(AssistantDecisionRejection.INVALID_EVENT), stream(stop, decision))
        // After a second message_stop, messageStopped reads false, so a repeated stop does not
        // count as a clean end.
        val twice = AssistantDecisionStreamState().apply { accept(decision.first, decision.second); repeat(2) { accept(stop.first, stop.second) } }
        assertFalse(twice.messageStopped)
    }

    @Test
    fun decisionJsonRequiresEachFieldInItsForm() {
        // Parsing trims the outcome and every candidate id, and accepts a null capability_id.
        val parsed = AssistantDecisionJson.parse(decisionJson("clarify", null, listOf(" battery", "repair")).put("outcome", " clarify "))
        assertNull(parsed.capabilityId)
        assertEquals(listOf("battery", "repair"), parsed.candidateCapabilityIds)
        assertEquals("clarify", parsed.outcome)
        // Each mutation on its own makes parse throw IllegalStateException. This covers a missing
        // or null field, a decision_id that is not a UUID, a blank catalog version, a 25-character
        // outcome, and a wrong JSON type. It also covers candidates that repeat once trimmed, and
        // a list of 17 candidates.
        listOf<JSONObject.() -> Unit>(
            { remove("schema_version") },
            { put("client_turn_id", JSONObject.NULL) },
            { put("decision_id", "not-a-uuid") },
            { put("catalog_version", "   ") },
            { put("outcome", "x".repeat(25)) },
            { put("capability_id", 7) },
            { remove("candidate_capability_ids") },
            { put("candidate_capability_ids", JSONArray(listOf("battery", " battery"))) },
            { put("candidate_capability_ids", JSONArray((1..17).map { "c$it" })) },
            { put("candidate_capability_ids", JSONArray().put(1)) },
            { put("arguments", "{}") },
        ).forEach { breakIt ->
            assertThrows(IllegalStateException::class.java) { AssistantDecisionJson.parse(decisionJson().apply(breakIt)) }
        }
    }

    @Test
    fun policyRejectsInItsFixedOrder() {
        // Returns only the rejection reason, or null when the decision is not rejected.
        fun resolve(json: JSONObject, stopped: Boolean = true, foreground: Boolean = true, ledger: AssistantDecisionLedger = AssistantDecisionLedger()) =
            AssistantDecisionPolicy.resolve(AssistantDecisionJson.parse(json), stopped, turn, "cat-1", catalog, foreground, ledger)
                .let { (it as? AssistantDecisionResolution.Rejected)?.reason }
        // This decision differs from a valid one only by its client turn id.
        val stale = decisionJson().put("client_turn_id", "00000000-0000-4000-8000-000000000009")
        // Being unterminated outranks the stale turn, because the stream check runs first.
        assertEquals(AssistantDecisionRejection.STREAM_NOT_TERMINATED, resolve(stale, stopped = false))
        assertEquals(AssistantDecisionRejection.UNSUPPORTED_SCHEMA, resolve(decisionJson().put("schema_version", "assistant-turn-v2")))
        // With both a stale turn and the wrong catalog, the turn check wins, since it runs before
        // the catalog check.
        assertEquals(AssistantDecisionRejection.STALE_CLIENT_TURN, resolve(stale.put("catalog_version", "cat-0")))
        assertEquals(AssistantDecisionRejection.CATALOG_VERSION_MISMATCH, resolve(decisionJson().put("catalog_version", "cat-0")))
        // Non-empty arguments are caught before the unknown outcome "nope" is looked at.
        assertEquals(AssistantDecisionRejection.NON_EMPTY_ARGUMENTS, resolve(decisionJson("nope").put("arguments", JSONObject().put("a", 1))))
        // An unknown outcome is reported before the unknown capability it names.
        assertEquals(AssistantDecisionRejection.INVALID_OUTCOME, resolve(decisionJson("navigate", "unknown")))
        assertEquals(AssistantDecisionRejection.UNKNOWN_CAPABILITY, resolve(decisionJson(capabilityId = "unknown")))
        assertEquals(AssistantDecisionRejection.DISABLED_CAPABILITY, resolve(decisionJson(capabilityId = "payment")))
        // Candidate ids are checked against the catalog too: one unknown id rejects the list even
        // after a valid id.
        assertEquals(AssistantDecisionRejection.UNKNOWN_CAPABILITY, resolve(decisionJson("clarify", null, listOf("battery", "unknown"))))
        assertEquals(AssistantDecisionRejection.DISABLED_CAPABILITY, resolve(decisionJson("clarify", null, listOf("payment", "battery"))))
        // The candidates shape must fit the outcome. action needs a capability, answer must have
        // none, and clarify needs more than one candidate.
        assertEquals(AssistantDecisionRejection.INVALID_CANDIDATES, resolve(decisionJson("action", null)))
        assertEquals(AssistantDecisionRejection.INVALID_CANDIDATES, resolve(decisionJson("answer", "battery")))
        assertEquals(AssistantDecisionRejection.INVALID_CANDIDATES, resolve(decisionJson("clarify", null, listOf("battery"))))
        // The ledger is claimed before the foreground check.
        val ledger = AssistantDecisionLedger()
        // This decision is rejected for the background state, but it still takes its id in the
        // ledger.
        assertEquals(AssistantDecisionRejection.APP_NOT_FOREGROUND, resolve(decisionJson(), foreground = false, ledger = ledger))
        // So the same decision_id is a duplicate once the app is back in the foreground.
        assertEquals(AssistantDecisionRejection.DUPLICATE_DECISION, resolve(decisionJson(), ledger = ledger))
        // An answer decision with a new id is not rejected even while the app is in the
        // background.
        assertNull(resolve(decisionJson("answer", null, id = 3), foreground = false, ledger = ledger))
        assertNull(resolve(decisionJson("clarify", null, listOf("battery", "repair", "cbdMap"), id = 4), ledger = ledger))
    }

    @Test
    fun ledgerForgetsOldestBeyondCapacity() {
        // With capacity 2, claim returns true for an id it does not hold and false for one it
        // does.
        val ledger = AssistantDecisionLedger(capacity = 2)
        assertTrue(ledger.claim("a"))
        assertTrue(ledger.claim("b"))
        assertFalse(ledger.claim("a"))
        // Claiming c evicts a, not b. Claiming a again did not make it newer, so the ledger now
        // holds b and c.
        assertTrue(ledger.claim("c"))
        // a is new again, so it is accepted and evicts b, leaving c and a.
        assertTrue(ledger.claim("a"))
        assertFalse(ledger.claim("c"))
        // With capacity 0, x is no longer held once y has been claimed, so claiming x succeeds
        // again.
        val single = AssistantDecisionLedger(capacity = 0)
        single.claim("x")
        single.claim("y")
        assertTrue(single.claim("x"))
        // clear forgets every id.
        ledger.clear()
        assertTrue(ledger.claim("c"))
    }

    @Test
    fun shadowComparisonAndRoutingMode() {
        val enabled = setOf("battery", "repair", "cbdMap")
        // A null legacy id is written as JSON null, and the candidates are written as an array.
        val json = ActionIntentShadowComparison(null, "clarify", null, listOf("battery", "repair")).json(enabled)
        assertEquals(JSONObject.NULL, json.get("legacy_capability_id"))
        assertEquals(2, json.getJSONArray("semantic_candidate_capability_ids").length())
        assertEquals("cbdMap", ActionIntentShadowComparison("battery", "action", "cbdMap").json(enabled).getString("semantic_capability_id"))
        // Each of these throws IllegalArgumentException. The causes are an unknown outcome, a
        // capability id that does not fit the outcome, repeated candidates, candidates on an
        // error, and a legacy id outside the enabled set.
        listOf(
            ActionIntentShadowComparison(null, "navigate"),
            ActionIntentShadowComparison(null, "action"),
            ActionIntentShadowComparison(null, "answer", "battery"),
            ActionIntentShadowComparison(null, "clarify", null, listOf("battery", "battery")),
            ActionIntentShadowComparison(null, "error", null, listOf("battery")),
            ActionIntentShadowComparison("payment", "answer"),
        ).forEach { comparison -> assertThrows(IllegalArgumentException::class.java) { comparison.json(enabled) } }

        // The default mode asks for no semantic decision, shadow mode does, and emergencyDisabled
        // turns it off even in semantic mode.
        assertFalse(AssistantIntentRoutingConfig().requestsSemanticDecision)
        assertTrue(AssistantIntentRoutingConfig(mode = "shadow").requestsSemanticDecision)
        assertFalse(AssistantIntentRoutingConfig(mode = "semantic", emergencyDisabled = true).requestsSemanticDecision)
    }

    @Test
    fun explicitBatteryRequestAutoOpensItsReadOnlyRoute() {
        // The text asks to open the battery page.
        val text = "打开电池页面"
        val battery = capability("battery", action = AssistantAction("h5Route", "battery", params = mapOf("tab" to "soh", "token" to "t")))
        assertTrue(AssistantActionPolicy.isExplicitSingleAction(text))
        assertTrue(AssistantActionPolicy.isActionTypeCompatible(text, battery.action.type))
        assertTrue(AssistantCapabilityExecutionPolicy.mayAutoExecute(battery))
        // The token parameter is removed and tab is kept.
        assertEquals(mapOf("tab" to "soh"), AssistantStaticRouteParams.sanitize(battery.action.params))
    }

    @Test
    fun actionWordingRules() {
        // A single request to find nearby charging stations counts as explicit. A negation, a
        // question, two chained actions, a vague request or empty text does not.
        assertTrue(AssistantActionPolicy.isExplicitSingleAction("帮我找附近的充电站"))
        listOf("", "先别打开电池页", "don't open the map", "怎么打开地图？", "打开地图然后拨打客服", "帮我找一下").forEach {
            assertFalse(it, AssistantActionPolicy.isExplicitSingleAction(it))
        }
        // When text both opens something and places a call, the dial kind wins.
        assertEquals(AssistantActionPolicy.RequestedActionKind.DIAL, AssistantActionPolicy.requestedActionKind("打开并拨打客服"))
        assertEquals(AssistantActionPolicy.RequestedActionKind.NON_DIAL, AssistantActionPolicy.requestedActionKind("take me to the map"))
        assertEquals(AssistantActionPolicy.RequestedActionKind.UNSPECIFIED, AssistantActionPolicy.requestedActionKind("电池还能跑多远"))
        // A call request does not fit a route action and an open request does not fit a dial. Text
        // with no action word fits any action type.
        assertFalse(AssistantActionPolicy.isActionTypeCompatible("call support", "h5Route"))
        assertFalse(AssistantActionPolicy.isActionTypeCompatible("open the map", "dial"))
        assertTrue(AssistantActionPolicy.isActionTypeCompatible("电池还能跑多远", "dial"))
        // Only calling after-sales counts as a repair contact. Opening the repair page or calling
        // customer service does not.
        assertTrue(AssistantActionPolicy.isRepairContactRequest("拨打售后"))
        assertFalse(AssistantActionPolicy.isRepairContactRequest("打开报修页面"))
        assertFalse(AssistantActionPolicy.isRepairContactRequest("拨打客服"))
    }

    @Test
    fun autoExecutionNeedsEnabledAutoDialOrListedRoute() {
        // A dial whose phone number comes from h5Context may run on its own.
        assertTrue(AssistantCapabilityExecutionPolicy.mayAutoExecute(capability("repair", action = AssistantAction("dial", phoneSource = "h5Context"))))
        // Rejected: a route that is not on the allowed list (payment), a disabled capability, the
        // confirm policy, a route with no route id, and a sendText action.
        listOf(
            capability("payment"),
            capability("battery", enabled = false),
            capability("battery", policy = "confirm"),
            capability("battery", action = AssistantAction("h5Route")),
            capability("battery", action = AssistantAction("sendText", text = "电池")),
        ).forEach { assertFalse(it.id, AssistantCapabilityExecutionPolicy.mayAutoExecute(it)) }
    }

    @Test
    fun routeParamsKeepOnlySafeScalarsUnderSafeKeys() {
        // A 500-character string is kept, and 501 characters is one too many.
        val kept = mapOf("page" to 2, "flag" to true, "note" to "x".repeat(500))
        // Dropped: keys with token in any case or separator, a key that starts with a digit, a
        // plate key, an over-long value, NaN or infinite numbers, null, and lists.
        val dropped = mapOf(
            "Access_Token" to "a", "refresh-token" to "b", "1tab" to "c", "plate_No" to "d",
            "long" to "x".repeat(501), "nan" to Double.NaN, "inf" to Float.POSITIVE_INFINITY,
            "none" to null, "list" to listOf(1),
        )
        assertEquals(kept, AssistantStaticRouteParams.sanitize(kept + dropped))
    }

    @Test
    fun misheardChargingRequestRoutesToAliasedChargingPage() {
        val triggers = defaultIntentRules.flatMap { it.triggers }
        // The default triggers correct a misheard character, turning the words for charging
        // station back into the trigger spelling.
        val text = VoiceDomainNormalizer.normalize("附近的冲电站", triggers)
        assertEquals("附近的充电站", text)
        val ruleId = VoiceDomainNormalizer.singleMatchingRuleId(text, defaultIntentRules.associate { it.id to it.triggers })
        val rule = defaultIntentRules.single { it.id == ruleId }
        // The canonical key chargingStations is also reachable as charging-stations and under the
        // rule's route id.
        val routes = withRouteAliases(mapOf("chargingStations" to "/pages/charging"))
        assertEquals("/pages/charging", routes.getValue("charging-stations"))
        assertEquals("/pages/charging", routes.getValue(rule.action.routeId!!))
    }

    @Test
    fun defaultsRouteEachTriggerToItsOwnRuleAndAliasesFollowCanonicalTargets() {
        // Every default trigger matches exactly its own rule and no other.
        val rules = defaultIntentRules.associate { it.id to it.triggers }
        defaultIntentRules.forEach { rule ->
            rule.triggers.forEach { assertEquals(it, rule.id, VoiceDomainNormalizer.singleMatchingRuleId(it, rules)) }
        }
        // Each quick action sends its own label as its text.
        defaultAssistantControls.quickActions.forEach { assertEquals(it.label, it.action.text) }
        // Among the dock actions, only the dial action has no route id.
        assertEquals(listOf("dial"), defaultAssistantControls.dockActions.filter { it.action.routeId == null }.map { it.action.type })

        // The alias batterySafety follows the canonical battery route and overrides its own /old
        // value. battery-safety is added, and unrelated keys stay as they are.
        val routes = withRouteAliases(mapOf("battery" to "/b", "batterySafety" to "/old", "cbd-map" to "/hot", "x" to "/x"))
        assertEquals(mapOf("battery" to "/b", "batterySafety" to "/b", "battery-safety" to "/b", "cbd-map" to "/hot", "x" to "/x"), routes)
    }

    @Test
    fun normalizerAndKeywordMatching() {
        // Text is trimmed and 名天 becomes 名下. 冲电 stays as it is because 充电 is not among the given
        // triggers.
        assertEquals("我名下的冲电记录", VoiceDomainNormalizer.normalize(" 我名天的冲电记录 ", listOf("电池")))
        // 电迟 is corrected to the trigger 电池, a spoken percentage becomes 80%, and spoken numbers
        // become digits. The blank trigger has no effect.
        assertEquals("电池80%还能跑3公里", VoiceDomainNormalizer.normalize("电迟百分之八十还能跑三公里", listOf("电池", " ")))
        // Chinese numerals become digits: 二〇 gives 20, 一百零五 gives 105, 十五 gives 15 and 一千零二十 gives
        // 1020.
        assertEquals("20号 105分钟 15度 1020米", VoiceDomainNormalizer.normalize("二〇号 一百零五分钟 十五度 一千零二十米", emptyList()))
        val rules = mapOf("a" to listOf("Battery", " "), "b" to listOf("续航"))
        // Matching ignores case and surrounding space, and skips blank triggers. Text that matches
        // two rules, or no rule, gives null.
        assertEquals("a", VoiceDomainNormalizer.singleMatchingRuleId("  my BATTERY  ", rules))
        assertNull(VoiceDomainNormalizer.singleMatchingRuleId("battery 续航", rules))
        assertNull(VoiceDomainNormalizer.singleMatchingRuleId("充电", rules))
    }

    @Test
    fun recommendationQuestionsPreferTopicsThenDefaults() {
        // A blank prompt yields no topics.
        assertEquals(emptyList<String>(), AssistantRecommendationPolicy.topicsForPrompt(" \n "))
        val defaults = AssistantRecommendationPolicy.defaultQuestions()
        // Repeated topics count once, and the result holds two questions.
        assertEquals(
            listOf("帮我分析一下电池健康", "车辆故障时应该怎么处理"),
            AssistantRecommendationPolicy.questions(listOf("battery", "battery", "repair", "charging")),
        )
        // An unknown topic gives no question, so the second slot is filled by the first default
        // question.
        assertEquals(listOf("帮我分析一下电池健康", defaults[0]), AssistantRecommendationPolicy.questions(listOf("unknown", "battery")))
    }
}
