package com.telretor.battery.app.driver

/**
 * iconUrl defaults to null, so a card can be built from icon alone.
 */
data class AssistantFeatureCard(
    val title: String,
    val summary: String,
    val icon: String,
    val iconUrl: String? = null,
)
