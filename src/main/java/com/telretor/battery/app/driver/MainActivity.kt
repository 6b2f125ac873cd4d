package com.telretor.battery.app.driver

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import java.util.UUID

class MainActivity : Activity() {
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var activeAssistantSpeechUtteranceId: String? = null
    internal var activeAssistantSpeechRangeStart = 0
    internal var wakeWordBargeInEnabled = false
        private set
    internal lateinit var destination: AppLaunchNavigation.Destination
        private set
    private var textToSpeech: TextToSpeech? = null
    private lateinit var speechStopButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        speechStopButton = findViewById<Button>(R.id.assistant_speech_stop)!!
        speechStopButton.setOnClickListener { stopAssistantSpeech() }

        val session = SecureSessionStore(this).read()
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        destination = AppLaunchNavigation.coldStartDestination(
            session != null && hasDriverSessionCredential(session)
        )
        findViewById<TextView>(R.id.destination)!!.text = destination.name

        ChatHistoryRepository(this).recoverInterruptedAsync()
        VoiceModelManager(this).reconcile(VoiceRecognitionConfig())
        textToSpeech = TextToSpeech(this) {}.apply {
            setOnUtteranceProgressListener(AssistantSpeechProgressListener(this@MainActivity))
        }
        renderNativeAssistantSpeechPlaybackControls()
    }

    override fun onDestroy() {
        textToSpeech?.shutdown()
        textToSpeech = null
        super.onDestroy()
    }

    /** Speaks [text] as the one active utterance and returns its id. */
    internal fun speakAssistantText(text: String): String {
        val utteranceId = UUID.randomUUID().toString()
        activeAssistantSpeechUtteranceId = utteranceId
        activeAssistantSpeechRangeStart = 0
        textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        return utteranceId
    }

    internal fun enableWakeWordBargeInForSpeechPlayback() {
        wakeWordBargeInEnabled = true
    }

    internal fun renderNativeAssistantSpeechPlaybackControls() {
        speechStopButton.visibility =
            if (activeAssistantSpeechUtteranceId != null) View.VISIBLE else View.GONE
    }

    /** Ends playback only when [utteranceId] is the active utterance. */
    internal fun finishAssistantSpeechPlayback(utteranceId: String?) {
        if (utteranceId == null || utteranceId != activeAssistantSpeechUtteranceId) return
        activeAssistantSpeechUtteranceId = null
        activeAssistantSpeechRangeStart = 0
        wakeWordBargeInEnabled = false
        renderNativeAssistantSpeechPlaybackControls()
    }

    private fun stopAssistantSpeech() {
        textToSpeech?.stop()
        finishAssistantSpeechPlayback(activeAssistantSpeechUtteranceId)
    }
}
