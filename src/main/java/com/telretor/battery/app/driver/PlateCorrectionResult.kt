/*
 * Holds a correction decision, both texts, an optional candidate and span, and scores that default
 * to zero.
 */
package com.telretor.battery.app.driver

internal data class PlateCorrectionResult(
    val decision: PlateCorrectionDecision,
    val originalText: String,
    val correctedText: String,
    val candidatePlate: String? = null,
    val recognizedSpan: String? = null,
    val confidence: Double = 0.0,
    val margin: Double = 0.0
)
