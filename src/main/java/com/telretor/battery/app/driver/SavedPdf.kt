/*
 * Pairs a file name with a size in bytes, compared by value.
 */
package com.telretor.battery.app.driver

data class SavedPdf(
    val fileName: String,
    val sizeBytes: Long,
)
