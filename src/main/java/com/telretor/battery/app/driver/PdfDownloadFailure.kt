package com.telretor.battery.app.driver

/**
 * A PDF save that failed with a stable code; storage failures also name the stage that failed.
 */
internal class PdfDownloadFailure(
    val code: String,
    val stage: String? = null,
) : Exception(if (stage == null) code else "$code ($stage)")
