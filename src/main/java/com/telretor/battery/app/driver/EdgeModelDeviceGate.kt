/*
 * Device check result: eligible for the model, or blocked with a reason.
 */
package com.telretor.battery.app.driver

sealed interface EdgeModelDeviceGate {
    data object Eligible : EdgeModelDeviceGate

    data class Blocked(val reason: String) : EdgeModelDeviceGate
}
