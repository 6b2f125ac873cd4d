/*
 * Exercises EdgeQualityBenchmarkCoordinator with a real JniEdgeChatEngine over model directories
 * in a temporary folder. gate answers from stored records without running anything, while
 * runIfRequired runs the benchmark when one is needed and records the outcome. A directory without
 * config.json cannot load, and the tests use this to tell whether a run happened.
 */
package com.telretor.battery.app.driver

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telretor.battery.app.driver.EdgeQualityBenchmarkGate.Allowed
import com.telretor.battery.app.driver.EdgeQualityBenchmarkGate.Blocked
import com.telretor.battery.app.driver.EdgeQualityBenchmarkGate.Required
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EdgeQualityBenchmarkTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val engine = JniEdgeChatEngine()
    private val coordinator = EdgeQualityBenchmarkCoordinator(context, engine)

    private fun model(tier: String = "quality", withConfig: Boolean = true) = InstalledEdgeModel(
        id = "edge-model", modelVersion = "v1", runtimeVersion = "3.5.0", tier = tier,
        directory = folder.newFolder().also { if (withConfig) File(it, "config.json").writeText("{}") },
    )

    @After
    fun unload() = engine.unload()

    @Test
    fun qualityModelIsRequiredUntilItsBenchmarkPasses() {
        val model = model()
        assertEquals(Required, coordinator.gate(model, "other"))
        assertEquals(Allowed, coordinator.runIfRequired(model, "other"))
        // The stored record answers a later gate, and only for its own scope.
        assertEquals(Allowed, EdgeQualityBenchmarkCoordinator(context, JniEdgeChatEngine()).gate(model, "other"))
        // A different modelVersion is not covered by v1's record.
        assertEquals(Required, coordinator.gate(model.copy(modelVersion = "v2"), "other"))
        assertEquals(Required, coordinator.gate(model, "other"))
    }

    @Test
    fun modelThatCannotLoadStaysBlockedUntilRetried() {
        val model = model(withConfig = false)
        // A load failure is recorded as Blocked with reason load_failed.
        assertEquals(Blocked("load_failed"), coordinator.runIfRequired(model, "other"))
        File(model.directory, "config.json").writeText("{}")
        // Fixing the directory is not enough: the stored failure answers until a retry is asked
        // for.
        assertEquals(Blocked("load_failed"), coordinator.runIfRequired(model, "other"))
        assertEquals(Allowed, coordinator.runIfRequired(model, "other", retryFailed = true))
    }

    @Test
    fun liteModelIsAllowedWithoutRunUnlessConfiguredAsQuality() {
        // Without a config a run would fail to load, so Allowed shows that none ran.
        val lite = model(tier = "lite", withConfig = false)
        assertEquals(Allowed, coordinator.runIfRequired(lite, "other"))
        // With the model's own id as scope, the same lite model is gated as Required.
        assertEquals(Required, coordinator.gate(lite, lite.id))
    }
}
