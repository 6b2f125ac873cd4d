/*
 * Cuts a captured command recording down to its detected speech window, widens it by lead-in and
 * tail padding, and clamps it to the buffer. When no usable window is given, it returns a full
 * copy instead.
 */
package com.telretor.battery.app.driver

internal object CommandUtteranceSelector {
    fun select(
        capturedSamples: FloatArray,
        speechStartSample: Int?,
        speechEndSampleExclusive: Int?,
        leadInSamples: Int,
        tailPaddingSamples: Int
    ): CommandUtteranceSelection {
        require(leadInSamples >= 0)
        require(tailPaddingSamples >= 0)
        if (capturedSamples.isEmpty()) {
            return CommandUtteranceSelection(
                samples = FloatArray(0),
                trimmedLeadingSamples = 0,
                trimmedTrailingSamples = 0,
                strategy = "emptyCapture"
            )
        }

        // Needs both bounds and a non-empty window, so a start of 100 with an end of 100 falls
        // through to the full-copy fallback.
        if (speechStartSample != null && speechEndSampleExclusive != null && speechEndSampleExclusive > speechStartSample) {
            // For example, with start 100, lead-in 30, end 400 and tail 50 in 1000 samples, it
            // keeps samples 70 to 450, trimming 70 leading and 550 trailing.
            val start = (speechStartSample - leadInSamples).coerceIn(0, capturedSamples.size)
            // Computed in Long so the end plus padding cannot overflow.
            val end = (speechEndSampleExclusive.toLong() + tailPaddingSamples)
                .coerceIn(start.toLong(), capturedSamples.size.toLong()).toInt()
            return CommandUtteranceSelection(
                samples = capturedSamples.copyOfRange(start, end),
                trimmedLeadingSamples = start,
                trimmedTrailingSamples = capturedSamples.size - end,
                strategy = "vadSpeechWindow"
            )
        }
        // Copies the input, so the result never shares the caller's array.
        return CommandUtteranceSelection(
            samples = capturedSamples.copyOf(),
            trimmedLeadingSamples = 0,
            trimmedTrailingSamples = 0,
            strategy = "captureFallback"
        )
    }
}
