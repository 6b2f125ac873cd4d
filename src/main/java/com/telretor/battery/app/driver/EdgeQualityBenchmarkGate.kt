/*
 * Three outcomes: usable, refused with a stored error code, or benchmark still needed.
 */
package com.telretor.battery.app.driver

sealed class EdgeQualityBenchmarkGate {
    data object Allowed : EdgeQualityBenchmarkGate()
    data class Blocked(val errorCode: String) : EdgeQualityBenchmarkGate()
    data object Required : EdgeQualityBenchmarkGate()
}
