/*
 * Collects float samples into a fixed buffer, keeping the earliest ones and counting any that
 * arrive once it is full.
 */
package com.telretor.battery.app.driver

internal class BoundedFloatAccumulator(private val capacity: Int) {
    /**
     * A capacity below 1 still gets one slot.
     */
    private val values = FloatArray(capacity.coerceAtLeast(1))
    var size = 0; private set
    var droppedSamples = 0L; private set

    fun append(samples: FloatArray) {
        val writable = minOf(values.size - size, samples.size)
        if (writable > 0) {
            samples.copyInto(values, size, endIndex = writable)
            size += writable
        }
        droppedSamples += (samples.size - writable).coerceAtLeast(0).toLong()
    }

    fun snapshot(): FloatArray = values.copyOf(size)
}
