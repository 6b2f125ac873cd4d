/*
 * Returned by CommandUtteranceSelector.select: the kept samples, the counts trimmed at each end,
 * and the strategy used.
 */
package com.telretor.battery.app.driver

internal data class CommandUtteranceSelection(
    val samples: FloatArray,
    val trimmedLeadingSamples: Int,
    val trimmedTrailingSamples: Int,
    val strategy: String
)
