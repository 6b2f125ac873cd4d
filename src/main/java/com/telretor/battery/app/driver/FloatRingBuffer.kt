/*
 * Keeps the latest samples up to a fixed capacity, overwriting the oldest once full, and copies
 * them out oldest first.
 */
package com.telretor.battery.app.driver


class FloatRingBuffer(capacity: Int) {
    /**
     * A negative capacity becomes zero, which makes append a no-op and snapshot always empty.
     */
    private val values = FloatArray(capacity.coerceAtLeast(0))
    private var writeIndex = 0
    private var size = 0

    fun append(samples: FloatArray) {
        if (values.isEmpty()) {
            return
        }
        for (sample in samples) {
            values[writeIndex] = sample
            writeIndex = (writeIndex + 1) % values.size
            if (size < values.size) {
                size += 1
            }
        }
    }

    fun snapshot(): FloatArray {
        if (values.isEmpty()) {
            return floatArrayOf()
        }
        val result = FloatArray(size)
        // Oldest retained sample sits `size` slots behind the write position.
        val start = (writeIndex - size + values.size) % values.size
        // With capacity 4 after six appends, writeIndex is 2 and size is 4, so start is (2 - 4 +
        // 4) % 4 = 2 and slots are read in the order 2, 3, 0, 1.
        for (index in 0 until size) {
            result[index] = values[(start + index) % values.size]
        }
        return result
    }

    fun clear() {
        // Old values stay in the array, but snapshot reads only size slots, so they are no longer
        // returned.
        writeIndex = 0
        size = 0
    }
}
