/*
 * Activity that picks its start destination from the stored session, starts chat-history recovery
 * and voice-model reconciliation, and plays assistant replies through text-to-speech. Playback
 * state lives in activeAssistantSpeechUtteranceId: speakAssistantText sets it, and
 * finishAssistantSpeechPlayback clears it only for the matching id. Each time
 * renderNativeAssistantSpeechPlaybackControls runs, it sets the stop button's visibility from that
 * id. The top-level JSONObject helpers read from the first of several key names that holds a
 * usable value, and phoneDialUri turns free-form text into a tel: URI.
 */
package com.telretor.battery.app.driver

import android.app.Activity
import android.net.Uri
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
    /**
     * Set by speakAssistantText and cleared by finishAssistantSpeechPlayback; callbacks that carry
     * any other id are ignored.
     */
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

        // A missing session and one that is not valid JSON both become null, and either one leads
        // to the destination chosen for having no credential.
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
        // Hides the stop button at start, since no utterance is active yet.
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
        // QUEUE_FLUSH drops whatever is queued or still speaking, so the newest reply replaces the
        // old one and only its id stays active. Before onCreate or after onDestroy the engine is
        // null and nothing is spoken.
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
        // A late callback for an utterance that was replaced or already stopped returns here, so
        // it cannot hide the button or reset the state of the current one.
        if (utteranceId == null || utteranceId != activeAssistantSpeechUtteranceId) return
        activeAssistantSpeechUtteranceId = null
        activeAssistantSpeechRangeStart = 0
        wakeWordBargeInEnabled = false
        renderNativeAssistantSpeechPlaybackControls()
    }

    private fun stopAssistantSpeech() {
        // Finishes the active id directly rather than waiting for a callback, so the button hides
        // at once.
        textToSpeech?.stop()
        finishAssistantSpeechPlayback(activeAssistantSpeechUtteranceId)
    }
}

/**
 * Values are kept as opt returns them: nested objects and arrays stay JSONObject and JSONArray,
 * and a JSON null stays JSONObject.NULL rather than becoming Kotlin null.
 */
internal fun JSONObject.toMap(): Map<String, Any?> = keys()
    .asSequence()
    .associateWith { key -> opt(key) }

/**
 * Blank text falls back too, so a value of "  " gives defaultValue just as a missing key does.
 */
internal fun JSONObject.optStringOrDefault(name: String, defaultValue: String): String =
    optString(name, "").takeIf { it.isNotBlank() } ?: defaultValue

internal fun JSONObject.firstString(vararg names: String): String? =
    names.firstNotNullOfOrNull { name ->
        if (has(name) && !isNull(name)) {
            optString(name, "").takeIf(String::isNotBlank)
        } else {
            null
        }
    }

/**
 * Checks names in order and moves to the next name when a value is unrecognized. A number counts
 * as true when its integer part is nonzero, so 0.7 gives false.
 */
internal fun JSONObject.optionalBoolean(vararg names: String): Boolean? =
    names.firstNotNullOfOrNull { name ->
        if (!has(name) || isNull(name)) return@firstNotNullOfOrNull null
        when (val value = opt(name)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "true", "1", "yes", "y" -> true
                "false", "0", "no", "n" -> false
                else -> null
            }
            else -> null
        }
    }

internal fun JSONObject.firstValue(vararg names: String): Any? =
    names.firstNotNullOfOrNull { name ->
        if (!has(name) || isNull(name)) return@firstNotNullOfOrNull null
        val value = opt(name)
        // Blank strings count as absent, so a later name can supply the value.
        if ((value !is String || value.isNotBlank()) && value != null && value != JSONObject.NULL) value else null
    }

/**
 * Numeric strings are trimmed and parsed, so " 2.5 " gives 2.5; NaN, infinities and unparsable
 * text move on to the next name.
 */
internal fun JSONObject.firstFiniteDouble(vararg names: String): Double? =
    names.firstNotNullOfOrNull { name ->
        if (!has(name) || isNull(name)) return@firstNotNullOfOrNull null
        val value = opt(name)
        val number = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
        number?.takeIf { it.isFinite() }
    }

internal fun MutableMap<String, Any>.putSessionValue(
    targetName: String,
    session: JSONObject,
    vararg sourceNames: String
) {
    // Leaves the map unchanged when no source name has a value, so an earlier entry under
    // targetName survives.
    session.firstValue(*sourceNames)?.let { this[targetName] = it }
}

internal fun JSONObject.putIfPresent(target: MutableMap<String, String>, targetName: String, vararg sourceNames: String) {
    firstString(*sourceNames)?.let { target[targetName] = it }
}

internal fun phoneDialUri(number: String?): Uri? {
    val raw = number?.takeIf(String::isNotBlank) ?: return null
    // Keeps only digits and +#*,; so "(555) 123-4567" becomes "5551234567".
    val normalized = buildString {
        for (character in raw) {
            if (character.isDigit() || character in "+#*,;") {
                append(character)
            }
        }
    }
    // Text with no dialable characters, such as "n/a", gives null rather than a bare tel: URI.
    if (normalized.isBlank()) return null
    // Encoding turns # into %23 so it stays part of the number rather than starting a URI
    // fragment.
    return Uri.parse("tel:${Uri.encode(normalized)}")
}
