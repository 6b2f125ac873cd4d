/*
 * Pairs selected audio samples with a discarded-sample count and a strategy name.
 */
package com.telretor.battery.app.driver

internal data class CommandSeedSelection(
    val samples: FloatArray,
    val discardedSamples: Int,
    val strategy: String
)
