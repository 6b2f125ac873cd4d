/*
 * Drives JniEdgeChatEngine through probe, ensureLoaded, generate, cancel and unload on model
 * directories in a temporary folder. Requests come from EdgeChatProtocol.generationRequest with a
 * single user message, and each event passed to the callback is a JSON object with a type field.
 * The engine is unloaded after every test, so no model carries over between tests.
 */
package com.telretor.battery.app.driver

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JniEdgeChatEngineTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val engine = JniEdgeChatEngine()

    private fun model(withConfig: Boolean = true) = InstalledEdgeModel(
        id = "qwen-lite", modelVersion = "v1", runtimeVersion = "3.5.0",
        directory = folder.newFolder().also { if (withConfig) File(it, "config.json").writeText("{}") },
    )

    private fun request(model: InstalledEdgeModel, text: String, maxOutputTokens: Int = 256) =
        EdgeChatProtocol.generationRequest(
            "run-1", "conversation-1", model,
            listOf(ChatHistoryMessage("m1", "conversation-1", "t1", 1, "user", text, "{}", "completed", "local", null, null)),
            maxOutputTokens,
        )

    @After
    fun unload() = engine.unload()

    @Test
    fun probesLoadsStreamsReusesAndUnloads() {
        assertTrue(engine.probe().available)
        val model = model()
        assertTrue(engine.ensureLoaded(model).isSuccess)
        val events = mutableListOf<JSONObject>()
        assertTrue(engine.generate(request(model, "你好，换电站在哪", maxOutputTokens = 4)) { events += it }.isSuccess)
        // A limit of 4 output tokens gives exactly four delta events between started and
        // completed.
        assertEquals(listOf("started", "delta", "delta", "delta", "delta", "completed"), events.map { it.getString("type") })
        // The joined deltas equal the first four characters of the prompt, and the completed
        // event's content repeats them.
        assertEquals("你好，换", events.filter { it.getString("type") == "delta" }.joinToString("") { it.getString("delta") })
        assertEquals("你好，换", events.last().getString("content"))

        // The same descriptor reuses the loaded model, so a config removed since goes unnoticed.
        File(model.directory, "config.json").delete()
        assertTrue(engine.ensureLoaded(model.copy()).isSuccess)
        engine.unload()
        events.clear()
        assertTrue(engine.generate(request(model, "hi")) { events += it }.isFailure)
        // After unload, generate emits only one error event, with no started event before it.
        assertEquals("model_not_loaded", events.single().getJSONObject("error").getString("code"))
    }

    @Test
    fun refusesSecondRunStopsOnCancelAndFailsMissingModel() {
        val model = model()
        engine.ensureLoaded(model).getOrThrow()
        var second: Result<Unit>? = null
        val events = mutableListOf<JSONObject>()
        val result = engine.generate(request(model, "abcdef")) { event ->
            events += event
            if (event.getString("type") == "delta") {
                // A generate call made from inside the running one's callback is refused instead
                // of starting a second run.
                second = engine.generate(request(model, "x")) {}
                engine.cancel()
            }
        }
        assertEquals("Edge generation already in progress", second?.exceptionOrNull()?.message)
        assertTrue(result.isFailure)
        // cancel ends the run right after the first delta with an error event, and the result is a
        // failure.
        assertEquals(listOf("started", "delta", "error"), events.map { it.getString("type") })
        assertEquals("cancelled", events.last().getJSONObject("error").getString("code"))

        // A directory without config.json fails to load.
        assertTrue(engine.ensureLoaded(model(withConfig = false)).isFailure)
    }
}
