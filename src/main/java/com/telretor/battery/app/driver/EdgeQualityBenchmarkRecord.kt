/*
 * Holds one benchmark outcome together with the scope key it was measured under.
 */
package com.telretor.battery.app.driver

data class EdgeQualityBenchmarkRecord(
    val scopeKey: String,
    val passed: Boolean,
    val latencyMs: Long,
    val memoryKb: Long,
    val errorCode: String,
    val completedAtMs: Long,
)
