/*
 * Drives PublicConsultationClient against a MockWebServer whose dispatcher is the AssistantRunsApi
 * stub, recording every state passed to the checkpoint callback. It covers a run from submit to
 * completed, a clarification continued in a new run that names previousRunId, refused and
 * unavailable requests, and the eligibility policy. checkCurrent and pause do nothing here, so
 * retries run straight away.
 */
package com.telretor.battery.app.driver

import com.telretor.battery.app.driver.stubs.AssistantRunsApi
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicConsultationClientTest {
    private val api = AssistantRunsApi()
    private val server = MockWebServer().apply { dispatcher = api; start() }
    private val checkpoints = mutableListOf<PublicConsultationState>()

    @After
    fun tearDown() = server.close()

    /**
     * A null authorization sends no Authorization header at all; anonymous sets
     * allowAnonymousPublic.
     */
    private fun client(authorization: String? = "Bearer driver-token", anonymous: Boolean = false) = PublicConsultationClient(
        endpoint = server.url("/").toString(),
        headers = { authorization?.let { mapOf("Authorization" to it) } ?: emptyMap() },
        checkCurrent = {},
        pause = {},
        allowAnonymousPublic = anonymous,
    )

    private fun ask(prompt: String, client: PublicConsultationClient = client()) =
        client.run(PublicConsultationState(binding = "driver-1", conversationId = "conv-1", prompt = prompt)) { checkpoints += it }

    @Test
    fun consultationRunsFromSubmitToCompleted() {
        val state = ask("长途出发前电量多少需要换电？")

        // The state is saved before the run exists, so the first checkpoint has no runId and the
        // second is already queued.
        assertNull(checkpoints.first().runId)
        assertEquals("queued", checkpoints[1].status)
        assertTrue(checkpoints.any { it.status == "running" && it.tasks.singleOrNull()?.status == "running" })
        assertEquals("completed", state.status)
        // The returned state carries the highest sequence of any checkpoint.
        assertEquals(state.sequence, checkpoints.maxOf { it.sequence })
        assertTrue(state.displayText().contains("长途出发前电量多少需要换电") && state.displayText().contains("换电或充电"))
        // Progress lists each task as "• title：status".
        assertEquals("• 充电与行程：已完成", state.progressText)
        assertEquals("充电与行程", state.presentation!!.title)
        assertEquals(PublicConsultationSpeechPriority.NORMAL, state.speechPriority)
        assertTrue(state.canFollowUp)
        // A smoke question is given SAFETY priority instead of NORMAL.
        assertEquals(PublicConsultationSpeechPriority.SAFETY, ask("电池冒烟了怎么办？").speechPriority)
    }

    @Test
    fun clarificationIsContinuedInANewRun() {
        val first = ask("这个怎么处理？")
        assertEquals("waiting_user", first.status)
        assertTrue(first.needsInput && first.canFollowUp)
        assertEquals(PublicConsultationSpeechPriority.NORMAL, first.speechPriority)

        // The follow-up names the waiting run through previousRunId and sets continuation.
        val continued = client().run(
            PublicConsultationState(
                binding = "driver-1", conversationId = "conv-1", prompt = "仪表一直报警",
                previousRunId = first.runId, continuation = true,
            )
        ) {}
        assertEquals("completed", continued.status)
        // The new run gets its own id, and its answer covers both the first question and the
        // follow-up.
        assertTrue(continued.runId != first.runId && continued.message.contains("这个怎么处理") && continued.message.contains("故障码"))
        assertEquals("故障与维护", continued.presentation!!.title)
    }

    @Test
    fun missingTokenIsRefusedAndNotRetried() {
        // The anonymous client with no token reaches the server and gets 401; a request count of 1
        // shows it was not retried.
        val refused = assertThrows(PublicConsultationHttpError::class.java) { ask("充电要注意什么？", client(null, anonymous = true)) }
        assertEquals(401, refused.status)
        assertEquals(1, server.requestCount)
        // Without the anonymous contract a bare "Bearer " never leaves the device.
        assertThrows(IllegalStateException::class.java) { ask("充电要注意什么？", client("Bearer ")) }
        assertEquals(1, server.requestCount)
    }

    @Test
    fun unavailableServiceIsRetriedUntilThreeFailuresInARow() {
        var unavailable = 1
        // Answers the first `unavailable` requests with 503, then hands requests to the stub.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (unavailable-- > 0) MockResponse(503, headersOf(), "") else api.dispatch(request)
        }
        assertEquals("completed", ask("换电站怎么找？").status)
        // The state is saved before each creation attempt, so the retry creates the same turn.
        assertEquals(2, checkpoints.count { it.runId == null })

        // Three 503s in a row end the run, and the error carries status 503.
        unavailable = 3
        assertEquals(503, assertThrows(PublicConsultationHttpError::class.java) { ask("充电桩怎么用？") }.status)
    }

    @Test
    fun policyRefusesPersonalOrActionRequestsAndNeedsAQuestionUnlessContinuing() {
        // Personal and action requests are refused. A statement without a question passes only
        // when it continues a run.
        assertTrue(PublicConsultationPolicy.eligible("换电要注意什么", personal = false, continuing = false))
        assertFalse(PublicConsultationPolicy.eligible("换电要注意什么", personal = true, continuing = false))
        assertFalse(PublicConsultationPolicy.eligible("帮我导航到换电站怎么走", personal = false, continuing = true))
        assertFalse(PublicConsultationPolicy.eligible("仪表一直报警", personal = false, continuing = false))
        assertTrue(PublicConsultationPolicy.eligible("仪表一直报警", personal = false, continuing = true))
    }
}
