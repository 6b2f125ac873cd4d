package com.telretor.battery.app.driver

/** One model entry of the edge model manifest; totalSizeBytes is the sum of its files. */
data class EdgeModelDefinition(
    val id: String,
    val tier: String,
    val modelVersion: String,
    val runtimeVersion: String,
    val contextTokens: Int,
    val maxOutputTokens: Int,
    val minRamMb: Int,
    val files: List<EdgeModelFile>
) {
    val totalSizeBytes: Long
        get() = files.sumOf { it.sizeBytes }
}
