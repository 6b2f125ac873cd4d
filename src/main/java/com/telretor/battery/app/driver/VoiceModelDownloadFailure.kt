package com.telretor.battery.app.driver

/** Classified download failure with a stable code, retry hint and user-facing message. */
data class VoiceModelDownloadFailure(
    val code: String,
    val retryable: Boolean,
    val message: String
)
