/*
 * Runs EdgeModelDownloadWorker directly through TestListenableWorkerBuilder against a
 * ConfigMirrorServer that serves files from a temporary folder. It checks what the worker leaves
 * in the driver_edge_models preferences, on disk, and in the mirror's recorded requests and status
 * reports. Each test writes the model and knowledge-pack files first and then publishes them on
 * the mirror before starting a download. The last test covers EdgeModelStatusReporter's duplicate
 * suppression.
 */
package com.telretor.battery.app.driver

import android.app.ActivityManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.telretor.battery.app.driver.stubs.ConfigMirrorServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EdgeModelDownloadTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = context.getSharedPreferences("driver_edge_models", Context.MODE_PRIVATE)
    /**
     * 3000 ASCII digits cycling 0 to 9, so each character is one byte; its first 1000 characters
     * serve as an interrupted partial download.
     */
    private val weights = (0 until 3000).joinToString("") { (it % 10).toString() }

    @Before
    fun deviceWithEightGigabytes() {
        // 8L shl 30 is 8 × 2^30 = 8,589,934,592 bytes of total memory.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
    }

    private fun write(path: String, text: String) =
        File(folder.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun publish(mirror: ConfigMirrorServer, version: String) {
        write("models/qwen-lite/$version/config.json", """{"version":"$version"}""")
        write("models/qwen-lite/$version/weights/llm.mnn", weights)
        mirror.publishEdgeModel("qwen-lite", version)
    }

    /**
     * doWork runs synchronously here; generation defaults to 0, matching the g0 in the staging
     * directory name below.
     */
    private fun download(mirror: ConfigMirrorServer, version: String, generation: Long = 0) =
        TestListenableWorkerBuilder<EdgeModelDownloadWorker>(context).setInputData(workDataOf(
            "manifestUrl" to mirror.url(ConfigMirrorServer.EDGE_MANIFEST),
            "knowledgeManifestUrl" to mirror.url(ConfigMirrorServer.KNOWLEDGE_MANIFEST),
            "modelId" to "qwen-lite", "modelVersion" to version, "clearGeneration" to generation,
        )).build().doWork()

    @Test
    fun installsModelWithKnowledgePackResumingPartAndKeepsPrevious() {
        ConfigMirrorServer(folder.root).use { mirror ->
            write("models/kb-zh/2026.1/kb.txt", "换电站营业时间")
            mirror.publishKnowledgePack("kb-zh", "2026.1", "zh-CN")
            publish(mirror, "v1")
            // A .part file holding the first 1000 bytes in v1's staging directory, left as if an
            // earlier download had stopped there.
            File(context.noBackupFilesDir, "edge-chat/models/qwen-lite-v1-g0.staging/weights/llm.mnn.part")
                .apply { parentFile!!.mkdirs(); writeText(weights.take(1000)) }

            assertTrue(download(mirror, "v1") is Result.Success)
            // The weights request asks for bytes=1000-, so only the remaining 2000 bytes are
            // fetched, yet the installed file holds all 3000.
            assertEquals("bytes=1000-", mirror.requests.single { it.url.encodedPath.endsWith("llm.mnn") }.headers["Range"])
            val active = JSONObject(prefs.getString("activeModel", null)!!)
            assertEquals(weights, File(active.getString("directory"), "weights/llm.mnn").readText())
            assertEquals("换电站营业时间", File(active.getString("knowledgePackPath")).readText())
            assertEquals("installed", mirror.reports.last().getString("status"))

            publish(mirror, "v2")
            assertTrue(download(mirror, "v2") is Result.Success)
            assertEquals("v2", JSONObject(prefs.getString("activeModel", null)!!).getString("modelVersion"))
            // Installing v2 moves v1's exact activeModel record, unchanged, into previousModel.
            assertEquals(active.toString(), prefs.getString("previousModel", null))
        }
    }

    @Test
    fun changedClearGenerationCancelsQueuedDownload() {
        // The stored clearGeneration is 1 while the worker is given 0; that mismatch alone makes
        // it fail before sending any request.
        prefs.edit().putLong("clearGeneration", 1).commit()
        ConfigMirrorServer(folder.root).use { mirror ->
            publish(mirror, "v1")
            assertTrue(download(mirror, "v1", generation = 0) is Result.Failure)
            assertNull(prefs.getString("activeModel", null))
            assertTrue(mirror.requests.isEmpty())
        }
    }

    @Test
    fun statusReportSuppressesDuplicatesWithinFifteenMinutesUnlessForced() {
        ConfigMirrorServer(folder.root).use { mirror ->
            fun report(force: Boolean = false) = EdgeModelStatusReporter.reportBlocking(
                context, "qwen-lite", "v1", "downloading", progressPercent = 40, force = force,
            )
            report()
            EdgeModelStatusReporter.configure(context, mirror.url(ConfigMirrorServer.EDGE_MANIFEST))
            EdgeModelStatusReporter.configure(context, "http://localhost/driver-models/edge-model-manifest.json")
            report()
            report()
            // Of the three unforced identical reports, the mirror records only one.
            assertEquals(1, mirror.reports.size)
            // force bypasses the duplicate check within the window, so a second report is
            // recorded.
            report(force = true)
            assertEquals(2, mirror.reports.size)
            val sent = mirror.reports.first()
            // The report's deviceId is the installation id from DriverInstallationIdentity.
            assertEquals(DriverInstallationIdentity.id(context), sent.getString("deviceId"))
            assertEquals(40, sent.getInt("progressPercent"))
        }
    }
}
