/*
 * Robolectric tests of MainActivity startup and its text-to-speech state. Before each test,
 * WorkManager is set up for testing and ANDROID_ID is set to the first id enrolled in a 5%
 * StableVoiceRollout. The startup test leaves an unfinished chat turn, then checks the LOGIN
 * destination, the scheduled unique voice-model work, and the turn's recovery. The speech test
 * feeds utterance callbacks through Robolectric's TextToSpeech shadow.
 */
package com.telretor.battery.app.driver

import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // A device id inside the default 5% rollout, so the start schedules voice model delivery.
        val enrolled = (0..10_000).map { "device-$it" }.first { StableVoiceRollout.isEnrolled(it, 5) }
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, enrolled)
    }

    /**
     * Runs the block on a new single-thread executor and blocks until its result or exception
     * arrives.
     */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    @Test
    fun startShowsDestinationRecoversHistoryAndSchedulesVoiceModel() {
        val repository = ChatHistoryRepository(context)
        // Started before the activity exists, so its assistant message is left unfinished when the
        // activity starts.
        val turn = offMain { repository.startTurn("driver-1", "最近的换电站", "voice") }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(AppLaunchNavigation.Destination.LOGIN, activity.destination)
        assertEquals("LOGIN", activity.findViewById<TextView>(R.id.destination)!!.text.toString())
        val voiceWork = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork("voice-model-${BundledVoiceModelInstaller.MODEL_ID}").get()
        assertTrue(voiceWork.isNotEmpty())
        val deadline = System.currentTimeMillis() + 10_000
        fun assistantStatus() = offMain { repository.loadLatest(turn.accountId)!!.messages }
            .single { it.id == turn.assistantMessageId }.status
        // Recovery completes later, so this polls every 20 ms for up to 10 s until the assistant
        // message reads interrupted.
        while (assistantStatus() != "interrupted" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("interrupted", assistantStatus())
    }

    @Test
    fun speechStateFollowsOnlyTheActiveUtterance() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val listener = engine.utteranceProgressListener
        val stopButton = activity.findViewById<View>(R.id.assistant_speech_stop)!!
        activity.activeAssistantSpeechUtteranceId = "current"

        // Callbacks for any utterance other than the active one change nothing.
        listener.onStart("stale")
        ShadowLooper.idleMainLooper()
        assertFalse(activity.wakeWordBargeInEnabled)
        assertEquals(View.GONE, stopButton.visibility)

        listener.onStart("current")
        // A negative range start is stored as 0.
        listener.onRangeStart("current", -3, 2, 0)
        // onDone for another utterance does not clear the active one.
        listener.onDone("stale")
        ShadowLooper.idleMainLooper()
        assertTrue(activity.wakeWordBargeInEnabled)
        assertEquals(View.VISIBLE, stopButton.visibility)
        assertEquals(0, activity.activeAssistantSpeechRangeStart)
        assertEquals("current", activity.activeAssistantSpeechUtteranceId)

        listener.onRangeStart("current", 4, 6, 0)
        ShadowLooper.idleMainLooper()
        assertEquals(4, activity.activeAssistantSpeechRangeStart)

        // Stopping clears the active utterance, hides the button and stops the engine.
        stopButton.performClick()
        assertNull(activity.activeAssistantSpeechUtteranceId)
        assertEquals(View.GONE, stopButton.visibility)
        assertTrue(engine.isStopped)

        // Robolectric's engine speaks the utterance through to its end.
        val spoken = activity.speakAssistantText("前方两公里有换电站")
        assertEquals(spoken, activity.activeAssistantSpeechUtteranceId)
        ShadowLooper.idleMainLooper()
        assertEquals("前方两公里有换电站", engine.lastSpokenText)
        // The utterance runs to its end, and its completion clears the active id.
        assertNull(activity.activeAssistantSpeechUtteranceId)
    }
}
