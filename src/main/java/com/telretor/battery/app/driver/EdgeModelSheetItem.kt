/*
 * Pairs one model definition with its status text, tone, action label, enabled flag and
 * recommendation flag.
 */
package com.telretor.battery.app.driver

internal data class EdgeModelSheetItem(
    val model: EdgeModelDefinition,
    val status: String,
    val tone: EdgeModelSheetTone,
    val actionLabel: String,
    val actionEnabled: Boolean,
    val recommended: Boolean
)
