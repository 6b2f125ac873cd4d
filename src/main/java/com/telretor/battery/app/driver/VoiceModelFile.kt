/*
 * Describes one model file: its role, path, source URL, declared size and SHA-256 digest.
 */
package com.telretor.battery.app.driver

data class VoiceModelFile(
    val role: String,
    val path: String,
    val url: String,
    val sizeBytes: Long,
    val sha256: String
)
