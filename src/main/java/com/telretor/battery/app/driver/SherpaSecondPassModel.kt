/*
 * Pairs a model's id and revision with its verified model and tokens files.
 */
package com.telretor.battery.app.driver

import java.io.File

data class SherpaSecondPassModel(
    val id: String,
    val version: String,
    val modelFile: File,
    val tokensFile: File,
)
