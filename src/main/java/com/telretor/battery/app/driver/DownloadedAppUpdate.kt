/*
 * Pairs a downloaded update file with its version and optional log.
 */
package com.telretor.battery.app.driver

import java.io.File

data class DownloadedAppUpdate(
    val file: File,
    val versionName: String,
    val versionCode: Long,
    val updateLog: String?
)
