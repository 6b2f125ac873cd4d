/*
 * Immutable value for one assistant control; iconUrl defaults to null.
 */
package com.telretor.battery.app.driver

data class AssistantControl(
    val id: String,
    val label: String,
    val iconKey: String,
    val enabled: Boolean,
    val action: AssistantAction,
    val iconUrl: String? = null,
)
