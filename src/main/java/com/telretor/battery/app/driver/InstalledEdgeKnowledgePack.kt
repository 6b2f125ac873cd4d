/*
 * Describes an installed knowledge pack by id, version, locale and file.
 */
package com.telretor.battery.app.driver

import java.io.File

internal data class InstalledEdgeKnowledgePack(
    val id: String,
    val version: String,
    val locale: String,
    val file: File,
)
