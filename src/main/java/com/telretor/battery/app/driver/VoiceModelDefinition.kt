/*
 * Describes one voice model version and its files; the total-size sum throws ArithmeticException
 * on Long overflow.
 */
package com.telretor.battery.app.driver

data class VoiceModelDefinition(
    val id: String,
    val modelVersion: String,
    val entrypointModel: String,
    val entrypointTokens: String,
    val files: List<VoiceModelFile>
) {
    val totalSizeBytes: Long = files.fold(0L) { total, file -> Math.addExact(total, file.sizeBytes) }
}
