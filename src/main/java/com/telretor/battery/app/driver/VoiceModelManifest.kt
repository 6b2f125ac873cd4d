/*
 * Parsed voice model manifest, holding its model entries in manifest order.
 */
package com.telretor.battery.app.driver

data class VoiceModelManifest(
    val models: List<VoiceModelDefinition>
)
