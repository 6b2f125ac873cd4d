/*
 * Groups voice and text-input controls with lists of quick and dock actions.
 */
package com.telretor.battery.app.driver

data class AssistantControls(
    val voiceControl: AssistantControl,
    val textInputControl: AssistantControl,
    val quickActions: List<AssistantControl>,
    val dockActions: List<AssistantControl>,
)
