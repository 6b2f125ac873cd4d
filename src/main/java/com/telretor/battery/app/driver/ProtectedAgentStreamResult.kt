/*
 * Bundles the trimmed answer and stop metadata produced when an agent stream ends.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject

internal data class ProtectedAgentStreamResult(
    val content: String,
    val model: String,
    val stopReason: String,
    val usage: JSONObject,
    val messageCount: Int
)
