/*
 * Holds a validated manifest's schema, manifest and runtime versions, and its models.
 */
package com.telretor.battery.app.driver

data class EdgeModelManifest(
    val schemaVersion: Int,
    val manifestVersion: String,
    val runtimeVersion: String,
    val models: List<EdgeModelDefinition>
)
