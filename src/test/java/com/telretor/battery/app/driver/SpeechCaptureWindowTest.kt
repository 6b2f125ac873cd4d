/*
 * Checks the capture path for a spoken command: a FloatRingBuffer keeps the newest samples as
 * pre-roll, and a BoundedFloatAccumulator gathers the capture. A SpeechWindowTracker grows one
 * window from offset-and-length spans, and CommandUtteranceSelector cuts that window, padded and
 * clamped, out of the capture snapshot.
 */
package com.telretor.battery.app.driver

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SpeechCaptureWindowTest {
    private fun floats(vararg values: Int) = FloatArray(values.size) { values[it].toFloat() }

    @Test
    fun speechWindowSelectsPaddedUtteranceFromCapture() {
        val preRoll = FloatRingBuffer(3)
        // Capacity 3 keeps only -1, 0 and 1, so the capture becomes -1, 0, 1, 2, 3, 4, 5, 6, which
        // is eight samples.
        preRoll.append(floats(-2, -1, 0, 1))
        val capture = BoundedFloatAccumulator(10)
        capture.append(preRoll.snapshot())
        capture.append(floats(2, 3, 4, 5, 6))
        val tracker = SpeechWindowTracker()
        tracker.include(4, 2)
        // The spans 4..6 and 3..4 merge into the window 3..6, with the end exclusive.
        tracker.include(3, 1)

        // Padding of 1 on each side widens the window to indices 2..7, which hold the samples 1 to
        // 5; that trims 2 samples ahead and 8 - 7 = 1 behind.
        val selection = CommandUtteranceSelector.select(capture.snapshot(), tracker.startSample, tracker.endSampleExclusive, 1, 1)

        assertEquals("vadSpeechWindow", selection.strategy)
        assertArrayEquals(floats(1, 2, 3, 4, 5), selection.samples, 0f)
        assertEquals(2, selection.trimmedLeadingSamples)
        assertEquals(1, selection.trimmedTrailingSamples)
    }

    @Test
    fun selectorClampsFallsBackAndRefusesNegativePadding() {
        val capture = floats(0, 1, 2, 3)
        assertEquals("emptyCapture", CommandUtteranceSelector.select(FloatArray(0), 0, 1, 0, 0).strategy)
        // The start 1 - 5 clamps to 0, and the end saturates and then clamps to 4, so nothing is
        // trimmed.
        CommandUtteranceSelector.select(capture, 1, Int.MAX_VALUE, 5, Int.MAX_VALUE).let {
            assertArrayEquals(capture, it.samples, 0f)
            assertEquals(0, it.trimmedTrailingSamples)
        }
        // A window past the end clamps to the capture size, which leaves no samples and counts all
        // 4 as trimmed ahead.
        CommandUtteranceSelector.select(capture, 9, 12, 0, 0).let {
            assertEquals(0, it.samples.size)
            assertEquals(4, it.trimmedLeadingSamples)
        }
        // A missing or inverted window keeps a copy of the whole capture.
        listOf(null to 2, 3 to 3).forEach { (start, end) ->
            val fallback = CommandUtteranceSelector.select(capture, start, end, 0, 0)
            assertEquals("captureFallback", fallback.strategy)
            // A later change to the capture must not show in the fallback, so the fallback holds a
            // copy.
            capture[0] = 9f
            assertEquals(0f, fallback.samples[0])
            capture[0] = 0f
        }
        assertThrows(IllegalArgumentException::class.java) { CommandUtteranceSelector.select(capture, 0, 1, -1, 0) }
        assertThrows(IllegalArgumentException::class.java) { CommandUtteranceSelector.select(capture, 0, 1, 0, -1) }
    }

    @Test
    fun trackerClampsAndSaturates() {
        val tracker = SpeechWindowTracker()
        tracker.include(5, 0)
        assertNull(tracker.startSample)
        // The start -3 clamps to 0, and the next end, Int.MAX_VALUE - 1 + 10, saturates instead of
        // wrapping.
        tracker.include(-3, 2)
        tracker.include(Int.MAX_VALUE - 1, 10)
        assertEquals(0, tracker.startSample)
        assertEquals(Int.MAX_VALUE, tracker.endSampleExclusive)
    }

    @Test
    fun buffersKeepLatestOrFirstSamples() {
        val ring = FloatRingBuffer(3)
        ring.append(floats(1, 2))
        ring.append(floats(3, 4, 5, 6, 7))
        assertArrayEquals(floats(5, 6, 7), ring.snapshot(), 0f)
        ring.clear()
        ring.append(floats(8))
        assertArrayEquals(floats(8), ring.snapshot(), 0f)
        FloatRingBuffer(0).apply { append(floats(1)) }.let { assertEquals(0, it.snapshot().size) }

        val accumulator = BoundedFloatAccumulator(4)
        accumulator.append(floats(1, 2, 3))
        accumulator.append(floats(4, 5, 6))
        accumulator.append(floats(7))
        assertArrayEquals(floats(1, 2, 3, 4), accumulator.snapshot(), 0f)
        // The first 4 samples stay, and the 3 refused samples are counted: 5 and 6 from the second
        // append and 7 from the third.
        assertEquals(3L, accumulator.droppedSamples)
    }
}
