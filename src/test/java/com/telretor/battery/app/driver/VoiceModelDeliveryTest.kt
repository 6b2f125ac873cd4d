/*
 * Exercises voice model delivery under Robolectric against a local ConfigMirrorServer.
 * VoiceModelManager.reconcile queues a bundled install and a download as one unique work. The
 * download installs a mirror version into the current slot and moves the earlier model to the
 * previous slot. A download that fails verification asks for a retry and leaves the installed
 * model alone, and rollback restores the previous slot. A second test fixes how
 * VoiceModelDownloadFailurePolicy maps HTTP statuses and exceptions to a code and a retryable
 * flag.
 */
package com.telretor.battery.app.driver

import android.content.Context
import androidx.concurrent.futures.ResolvableFuture
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.telretor.battery.app.driver.stubs.ConfigMirrorServer
import java.io.EOFException
import java.io.File
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class VoiceModelDeliveryTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val modelId = BundledVoiceModelInstaller.MODEL_ID
    private val modelRoot get() = File(context.noBackupFilesDir, "sherpa_voice_models")

    /**
     * Puts a version under root/voice/<id>/<version>, where the mirror serves it and lists it in
     * the voice manifest with each file's size and SHA-256.
     */
    private fun publish(version: String) = File(folder.root, "voice/$modelId/$version").run {
        mkdirs()
        resolve("model.int8.onnx").writeText("onnx $version")
        resolve("tokens.txt").writeText("你 0\n好 1\n")
    }

    private fun installedVersion(slot: String = "current") =
        SherpaSecondPassModelStore.resolveDirectory(File(modelRoot, "$modelId/$slot"), modelId)?.version

    @Test
    fun reconcileInstallsBundledThenDownloadsVerifiesAndRollsBack() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        ShadowStatFs.registerStats(context.noBackupFilesDir, 100_000, 100_000, 100_000)
        val bundledVersion = BundledVoiceModelInstaller.bundledVersion(context, modelId)
        ConfigMirrorServer(folder.root).use { mirror ->
            val v1 = "1".repeat(40)
            publish(v1)
            val manifestUrl = mirror.url(ConfigMirrorServer.VOICE_MANIFEST)
            val config = VoiceRecognitionConfig(rolloutPercent = 100, modelManifestUrl = manifestUrl)
            val downloadId = VoiceModelManager(context).reconcile(config, rolloutKey = "driver-1")!!
            val workManager = WorkManager.getInstance(context)
            val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
            // The unique work holds the download and the bundled install; single throws if more
            // than one other entry exists.
            val bundled = workManager.getWorkInfosForUniqueWork("voice-model-$modelId").get().single { it.id != downloadId }
            // The test driver runs work only once its constraints are marked met, so the bundled
            // install finishes before the download starts.
            driver.setAllConstraintsMet(bundled.id)
            val bundledOutput = workManager.getWorkInfoById(bundled.id).get()!!.outputData
            assertEquals("ready", bundledOutput.getString("status"))
            assertEquals(bundledVersion, bundledOutput.getString("modelVersion"))
            driver.setAllConstraintsMet(downloadId)
            assertEquals(v1, workManager.getWorkInfoById(downloadId).get()!!.outputData.getString("modelVersion"))
            assertEquals(v1, installedVersion())
            // Installing v1 moved the bundled model into the previous slot.
            assertEquals(bundledVersion, installedVersion("previous"))

            // The mirror alters the new model in transit: its size fits, its hash does not.
            File(folder.root, "voice/$modelId/$v1").deleteRecursively()
            val v2 = "2".repeat(40)
            publish(v2)
            // The mirror flips the low bit of this file's first byte, while the manifest keeps the
            // size and hash of the untouched file.
            mirror.tampered += "/driver-models/voice/$modelId/$v2/model.int8.onnx"
            var progress = Data.EMPTY
            // A worker built this way runs doWork directly, outside the test driver; its progress
            // updater keeps the last progress data and completes each call at once.
            val worker = TestListenableWorkerBuilder<VoiceModelDownloadWorker>(context)
                .setInputData(workDataOf("manifestUrl" to manifestUrl, "modelId" to modelId))
                .setProgressUpdater { _, _, data -> progress = data; ResolvableFuture.create<Void>().apply { set(null) } }
                .build()
            assertEquals(Result.retry(), worker.doWork())
            assertEquals("integrity_mismatch", progress.getString("errorCode"))
            assertEquals(v1, installedVersion())

            // Rollback puts the bundled model back into current, and a second rollback in a row
            // returns false.
            assertTrue(VoiceModelManager(context).rollback(modelId))
            assertEquals(bundledVersion, installedVersion())
            assertFalse(VoiceModelManager(context).rollback(modelId))
        }
    }

    @Test
    fun failuresAreClassifiedByStatusAndException() {
        // Folds the code and the retryable flag into one string such as
        // "asset_http_rejected:false", so that each case takes one comparison.
        fun summary(failure: VoiceModelDownloadFailure) = "${failure.code}:${failure.retryable}"
        // HTTP 503 and 429 count as transient and retryable, while 404 counts as rejected and
        // final; each code starts with the stage name that is passed in.
        assertEquals("manifest_http_transient:true", summary(VoiceModelDownloadFailurePolicy.forHttpStatus("manifest", 503)))
        assertEquals("asset_http_transient:true", summary(VoiceModelDownloadFailurePolicy.forHttpStatus("asset", 429)))
        assertEquals("asset_http_rejected:false", summary(VoiceModelDownloadFailurePolicy.forHttpStatus("asset", 404)))
        mapOf(
            VoiceModelDownloadException(VoiceModelDownloadFailure("download_incomplete", true, "")) to "download_incomplete:true",
            SocketTimeoutException() to "network_timeout:true",
            UnknownHostException() to "network_unreachable:true",
            SSLHandshakeException("") to "tls_validation_failed:false",
            ProtocolException() to "http_protocol_invalid:false",
            EOFException() to "network_interrupted:true",
            IllegalStateException() to "manifest_invalid:false",
            ArithmeticException() to "unexpected_failure:false",
        ).forEach { (error, expected) ->
            assertEquals(expected, summary(VoiceModelDownloadFailurePolicy.fromException(error)))
        }
    }
}
