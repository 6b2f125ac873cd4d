/*
 * Stores consent flags in private SharedPreferences, one per account and endpoint. Each key joins
 * the account scope from ChatFieldCipher.accountScope with a SHA-256 hash of the trimmed endpoint,
 * so the raw endpoint never appears as a key. grant and isGranted both build the key through
 * preferenceKey, so they always agree.
 */
package com.telretor.battery.app.driver

import android.content.Context
import java.security.MessageDigest

internal class AgentXTransitionConsentStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * An unset key reads as false, so consent defaults to not granted.
     */
    fun isGranted(accountId: String, endpoint: String): Boolean =
        preferences.getBoolean(preferenceKey(accountId, endpoint), false)

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    fun grant(accountId: String, endpoint: String): Boolean =
        preferences.edit()
            .putBoolean(preferenceKey(accountId, endpoint), true)
            .commit()

    companion object {
        const val PREFS_NAME = "driver_agentx_transition_consent"

        internal fun preferenceKey(accountId: String, endpoint: String): String {
            // A blank endpoint throws IllegalArgumentException before any hashing.
            require(endpoint.isNotBlank()) { "AgentX endpoint is required" }
            val normalizedEndpoint = endpoint.trim().trimEnd(*charArrayOf())
            val endpointHash = MessageDigest.getInstance("SHA-256")
                .digest(normalizedEndpoint.toByteArray(Charsets.UTF_8))
                .joinToString("") { "".format(it) }
            return "${ChatFieldCipher.accountScope(accountId)}.$endpointHash"
        }
    }
}
