/*
 * Immutable description of an installed edge model: its identity, versions, directory and runtime
 * limits, which the chat engine compares and loads.
 */
package com.telretor.battery.app.driver

import java.io.File

data class InstalledEdgeModel(
    val id: String,
    val modelVersion: String,
    val runtimeVersion: String,
    val directory: File,
    val knowledgePackPath: File? = null,
    val contextTokens: Int = 4096,
    val maxOutputTokens: Int = 256,
    val activationId: String = "",
    val tier: String = "lite",
    val files: List<EdgeModelFile> = emptyList(),
)
