/*
 * Covers turning spoken plate text into a known plate, plate normalization and masking,
 * phrase-based detection of personal vehicle queries, trusted vehicle selection from session JSON,
 * vehicle switch requests, and reading the current vehicle id from an H5 page. The first test
 * traces the whole path: candidates are normalized, the utterance is corrected, the corrected text
 * picks a query scope, the candidate plate selects a trusted vehicle, and a switch is detected
 * from the page's result. The shared session mixes id/plate and vehicleId/plateNo keys, and v3
 * carries a plate that is not plate-shaped.
 */
package com.telretor.battery.app.driver

import com.telretor.battery.app.driver.PlateCorrectionDecision.AUTO_CORRECT
import com.telretor.battery.app.driver.PlateCorrectionDecision.CONFIRM
import com.telretor.battery.app.driver.PlateCorrectionDecision.NONE
import com.telretor.battery.app.driver.PlateCorrectionDecision.RETRY
import com.telretor.battery.app.driver.PersonalVehicleQueryTarget.ACCOUNT_VEHICLES
import com.telretor.battery.app.driver.PersonalVehicleQueryTarget.CURRENT_VEHICLE
import com.telretor.battery.app.driver.PersonalVehicleQueryTarget.SPECIFIC_VEHICLE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlateVehicleTest {
    /**
     * v1 is both the current vehicle and a list entry; v2 uses the other key names and a
     * hyphenated plate.
     */
    private val session = JSONObject(
        """{"userId":"u1","vehicleId":"v1","plateNo":"京A12345","vehicles":[
            {"id":"v2","plate":"沪B-67890"},{"vehicleId":"v1","plateNo":"京A12345"},{"vehicleId":"v3","plateNo":"bad"}]}"""
    )

    @Test
    fun spokenPlatePicksTrustedVehicleAndSwitchIsDetected() {
        val candidates = PlateSpeechNormalizer.normalizedCandidates(listOf("京A12345", "沪B-67890"))
        val heard = PlateSpeechNormalizer.correct("查沪B六七八九零的电量", candidates)
        assertEquals(AUTO_CORRECT, heard.decision)
        // The spoken digits 六七八九零 become 67890, and the plate is written in its normalized form
        // without the hyphen.
        assertEquals("查沪B67890的电量", heard.correctedText)

        val scope = personalVehicleQueryScope(heard.correctedText, session)
        assertEquals(PersonalVehicleQueryScope(SPECIFIC_VEHICLE, "v2"), scope)
        // The selection returns the plate as the session stores it, hyphen included, though the
        // match was made on the normalized form.
        assertEquals(TrustedAccountVehicleSelection("v2", "沪B-67890"), trustedAccountVehicleSelection(session, plateNo = heard.candidatePlate))

        assertTrue(VehicleSwitchIntent.isRequest("帮我切换车辆"))
        // The JavaScript result arrives as a JSON string literal, quotes included, and comes back
        // as the bare id.
        val picked = H5VehicleContextSync.currentVehicleIdFromJavascriptResult("\"v2\"")
        // Going from v1 to v2 counts as CHANGED.
        assertEquals(VehicleSwitchIntent.SelectionOutcome.CHANGED, VehicleSwitchIntent.selectionOutcome("v1", picked))
    }

    @Test
    fun correctionDecisionsFollowScoreMarginAndSpan() {
        fun correct(text: String, vararg plates: String) = PlateSpeechNormalizer.correct(text, plates.toList())
        // A multi-character letter alias and filler words fall inside the replaced span.
        assertEquals("京X12345", correct("京艾克斯12345", "京X12345").correctedText)
        // Spaces and the filler word 数字 are swallowed into the replaced span.
        correct("京 A 数字 12345", "京A12345").let {
            assertEquals(AUTO_CORRECT, it.decision)
            assertEquals("京A12345", it.correctedText)
        }
        // Sound-alike province plus one wrong character: 1 - 1.05/7 + 0.015.
        correct("经A12346", "京A12345").let {
            // A score this low still rewrites the text but asks for confirmation instead of
            // auto-correcting.
            assertEquals(CONFIRM, it.decision)
            assertEquals("京A12345", it.correctedText)
            assertEquals(0.865, it.confidence, 1e-9)
        }
        // Near tie: text stays, the best guess and its span are still reported; the first
        // candidate's continuity bonus breaks the tie.
        correct("京A1234X", "京A12345", "京A12346").let {
            assertEquals(RETRY, it.decision)
            assertEquals("京A1234X", it.correctedText)
            assertEquals("京A12345", it.candidatePlate)
            assertEquals("京A1234X", it.recognizedSpan)
        }
        // Swapping the candidate order swaps the winner, so the tie-break depends on list
        // position.
        assertEquals("京A12346", correct("京A1234X", "京A12346", "京A12345").candidatePlate)
        // Text that already holds the plate exactly needs no change; blank text with no candidates
        // gives NONE too.
        assertEquals(NONE, correct("京A12345", "京A12345").decision)
        assertEquals(NONE, correct("  ").decision)
        // Without candidates a plate-like span asks for a retry; other text is left alone.
        correct("车牌京A一二三四五").let {
            assertEquals(RETRY, it.decision)
            assertEquals("京A一二三四五", it.recognizedSpan)
            assertNull(it.candidatePlate)
        }
        // Text with no plate-like span gives NONE.
        assertEquals(NONE, correct("你好呀今天天气真好").decision)
    }

    @Test
    fun plateNormalizationAndMasking() {
        // Input order is kept. Lowercase is raised and hyphens and spaces are dropped, and the
        // duplicate collapses into one entry. Refused: 京A1234 (too short), A京12345 (province not
        // first), 京A12345D9 (too long) and 京A12#45 (a symbol). The 8-character 京AB1234D is kept.
        assertEquals(
            listOf("京A12345", "京AB1234D"),
            PlateSpeechNormalizer.normalizedCandidates(
                listOf("京a-12345", " 京A12345 ", "京A1234", "A京12345", "京A12345D9", "京AB1234D", "京A12#45")
            )
        )
        // The masked form keeps the first two and last two characters and stars the middle; null
        // or a too-short plate gives an empty string.
        assertEquals("京A***45", PlateSpeechNormalizer.maskedPlate("京a 12345"))
        assertEquals("", PlateSpeechNormalizer.maskedPlate(null))
        assertEquals("", PlateSpeechNormalizer.maskedPlate("京A1"))
    }

    @Test
    fun queryTargetFromPhrases() {
        assertEquals(ACCOUNT_VEHICLES, personalVehicleQueryTarget("我的账号绑定了哪些车"))
        assertEquals(CURRENT_VEHICLE, personalVehicleQueryTarget("我的车还有多少电"))
        assertEquals(CURRENT_VEHICLE, personalVehicleQueryTarget("电池健康状态"))
        // A question about what a term means does not count as a personal query.
        assertFalse(requiresPersonalVehicleAgent("电池健康状态是什么意思"))
        assertEquals(CURRENT_VEHICLE, personalVehicleQueryTarget("我最近用车"))
        assertEquals(CURRENT_VEHICLE, personalVehicleQueryTarget("我最近行驶多少"))
        // 开 counts as driving only with 公里, 里程 or 多久.
        assertEquals(CURRENT_VEHICLE, personalVehicleQueryTarget("我最近开了多少公里"))
        // 开会 has 开 but none of the words that make 开 mean driving.
        assertFalse(requiresPersonalVehicleAgent("我最近开会次数多少"))
        assertFalse(requiresPersonalVehicleAgent("我最近很忙"))
    }

    @Test
    fun trustedVehicleNeedsOneUnambiguousMatch() {
        // v3, whose plate is "bad", is not among the trusted ids.
        assertEquals(listOf("v1", "v2"), trustedAccountVehicleIds(session).toList())
        // A list request is never narrowed, and two plates name no single vehicle.
        assertEquals(PersonalVehicleQueryScope(ACCOUNT_VEHICLES), personalVehicleQueryScope("我名下所有车辆 京A12345", session))
        // The second plate here is written without its hyphen and still counts, so the two plates
        // point at two vehicles.
        assertEquals(PersonalVehicleQueryScope(CURRENT_VEHICLE), personalVehicleQueryScope("我的车 京A12345 和 沪B67890", session))
        // A second vehicle with the same plate makes that plate ambiguous, so no override is
        // returned.
        val shared = JSONObject(session.toString()).apply { getJSONArray("vehicles").put(JSONObject("""{"id":"v9","plate":"京A12345"}""")) }
        assertNull(personalVehicleQueryScope("京A·12345", shared).trustedVehicleIdOverride)
        // Lowercase and a hyphen still match v1's plate.
        assertEquals("v1", personalVehicleQueryScope("京a-12345", session).trustedVehicleIdOverride)

        // The vehicle id is trimmed before lookup.
        assertEquals("京A12345", trustedAccountVehicleSelection(session, vehicleId = " v1 ")?.plateNo)
        // With a valid id, the invalid plate does not block the match; an id and a valid plate
        // that disagree give null.
        assertEquals("v1", trustedAccountVehicleSelection(session, vehicleId = "v1", plateNo = "bad")?.vehicleId)
        assertNull(trustedAccountVehicleSelection(session, vehicleId = "v1", plateNo = "沪B67890"))
        // v3 is not trusted, and an invalid plate on its own selects nothing.
        assertNull(trustedAccountVehicleSelection(session, vehicleId = "v3"))
        assertNull(trustedAccountVehicleSelection(session, plateNo = "bad"))
    }

    @Test
    fun switchIntentAndH5VehicleId() {
        listOf("换一辆车", "选择其他车", "打开我的车辆").forEach { assertTrue(it, VehicleSwitchIntent.isRequest(it)) }
        // Negations, how-to questions, a trailing question mark, unrelated text and blank text are
        // not switch requests.
        listOf("不要切换车辆", "怎么切换车辆", "切换车辆吗？", "今天天气", " ").forEach { assertFalse(it, VehicleSwitchIntent.isRequest(it)) }
        // Ids are compared after trimming; a blank previous id counts as CHANGED, while a blank
        // picked id gives null.
        assertEquals(VehicleSwitchIntent.SelectionOutcome.UNCHANGED, VehicleSwitchIntent.selectionOutcome("v1", " v1 "))
        assertEquals(VehicleSwitchIntent.SelectionOutcome.CHANGED, VehicleSwitchIntent.selectionOutcome(" ", "v1"))
        assertNull(VehicleSwitchIntent.selectionOutcome("v1", " "))

        // Quotes are stripped and the id trimmed; a bare number is accepted as text.
        assertEquals("v1", H5VehicleContextSync.currentVehicleIdFromJavascriptResult("\" v1 \""))
        assertEquals("12", H5VehicleContextSync.currentVehicleIdFromJavascriptResult("12"))
        // Refused: a null result, the literal null, a JSON object, a blank string and a
        // 257-character id.
        listOf(null, "null", "{\"id\":1}", "\"  \"", "\"${"x".repeat(257)}\"").forEach {
            assertNull(H5VehicleContextSync.currentVehicleIdFromJavascriptResult(it))
        }
    }
}
