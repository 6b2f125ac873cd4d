/*
 * Bundles one assistant rule's id, enabled flag, trigger strings, feature card and action as a
 * single value.
 */
package com.telretor.battery.app.driver

internal data class AssistantIntentRule(
    val id: String,
    val enabled: Boolean,
    val triggers: List<String>,
    val feature: AssistantFeatureCard,
    val action: AssistantAction
)
