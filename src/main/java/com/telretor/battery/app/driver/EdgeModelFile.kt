package com.telretor.battery.app.driver

/** One file of an edge model; path is relative to the model directory, sha256 lowercase hex. */
data class EdgeModelFile(
    val path: String,
    val url: String,
    val sizeBytes: Long,
    val sha256: String
)
