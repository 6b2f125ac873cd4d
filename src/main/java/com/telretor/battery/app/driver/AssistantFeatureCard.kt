package com.telretor.battery.app.driver

/**
 * iconUrl defaults to null, so a card can be built from iconKey alone.
 */
internal data class AssistantFeatureCard(
    val title: String,
    val subtitle: String,
    val iconKey: String,
    val iconUrl: String? = null,
)
