package com.telretor.battery.app.driver

internal data class AssistantIntentRule(
    val id: String,
    val enabled: Boolean,
    val keywords: List<String>,
    val card: AssistantFeatureCard,
    val action: AssistantAction
)
