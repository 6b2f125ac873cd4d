/*
 * Grows one sample range [startSample, endSampleExclusive) to cover every chunk passed to include;
 * both bounds stay null until the first non-empty chunk.
 */
package com.telretor.battery.app.driver

class SpeechWindowTracker {
    var startSample: Int? = null
        private set
    var endSampleExclusive: Int? = null
        private set

    fun include(start: Int, sampleCount: Int) {
        if (sampleCount <= 0) return
        // Only the start is clamped, so include(-5, 10) records [0, 10); the end goes through Long
        // and is capped at Int.MAX_VALUE instead of wrapping negative.
        val clampedStart = start.coerceAtLeast(0)
        val clampedEnd = (clampedStart.toLong() + sampleCount.toLong())
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        startSample = startSample?.let { minOf(it, clampedStart) } ?: clampedStart
        endSampleExclusive = endSampleExclusive?.let { maxOf(it, clampedEnd) } ?: clampedEnd
    }
}
