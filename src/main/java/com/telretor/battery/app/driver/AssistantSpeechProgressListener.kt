/*
 * Forwards text-to-speech progress callbacks, which arrive off the main thread, to MainActivity by
 * posting each one to its mainHandler, so all reads and writes of the activity's speech state run
 * on the main thread.
 */
package com.telretor.battery.app.driver

import android.speech.tts.UtteranceProgressListener

internal class AssistantSpeechProgressListener(
    private val activity: MainActivity
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        activity.mainHandler.post {
            // Starts from any utterance other than the one marked active are dropped, so only
            // current playback enables barge-in and the controls.
            if (utteranceId != activity.activeAssistantSpeechUtteranceId) return@post
            activity.enableWakeWordBargeInForSpeechPlayback()
            activity.renderNativeAssistantSpeechPlaybackControls()
        }
    }

    override fun onDone(utteranceId: String?) {
        // Done, both errors and stop all end in the same call.
        activity.mainHandler.post { activity.finishAssistantSpeechPlayback(utteranceId) }
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        activity.mainHandler.post { activity.finishAssistantSpeechPlayback(utteranceId) }
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        activity.mainHandler.post { activity.finishAssistantSpeechPlayback(utteranceId) }
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        activity.mainHandler.post { activity.finishAssistantSpeechPlayback(utteranceId) }
    }

    override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
        activity.mainHandler.post {
            if (utteranceId == activity.activeAssistantSpeechUtteranceId) {
                // A negative start, such as -1, is stored as 0.
                activity.activeAssistantSpeechRangeStart = start.coerceAtLeast(0)
            }
        }
    }
}
