/*
 * Keeps one session string in private preferences, encrypted through AndroidKeystoreCipher with a
 * fixed key alias and the same aad on both encrypt and decrypt. read gives null when nothing is
 * stored or decryption throws. migrateLegacy relies on write's Boolean before deleting a plaintext
 * copy.
 */
package com.telretor.battery.app.driver

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

internal class SecureSessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val cipher = AndroidKeystoreCipher(KEY_ALIAS)
    private val aad = "driver-secure-session-v1".toByteArray()

    fun read(): String? {
        val encoded = preferences.getString(KEY_SESSION, null) ?: return null
        // A failure becomes null and the stored entry is kept, so a later write replaces it.
        return runCatching { String(cipher.decrypt(encoded, aad)) }.getOrNull()
    }

    fun write(sessionJson: String): Boolean = runCatching {
        val encoded = cipher.encrypt(sessionJson.toByteArray(), aad)
        // commit writes synchronously and returns its result, so false means the save failed and
        // keeps migrateLegacy from deleting the legacy copy.
        preferences.edit().putString(KEY_SESSION, encoded).commit()
    }.onFailure { error ->
        Log.e("SecureSessionStore", "Failed to encrypt or persist session", error)
    }.getOrDefault(false)

    fun migrateLegacy(legacyPreferences: SharedPreferences, legacyKey: String = "driverAppSession") {
        // Once an encrypted session exists, only the stale legacy plaintext
        // copy is removed.
        if (preferences.contains(KEY_SESSION)) {
            legacyPreferences.edit().remove(legacyKey).apply()
            return
        }

        // A missing or blank legacy value leaves both stores unchanged.
        val legacy = legacyPreferences.getString(legacyKey, null)?.takeIf { it.isNotBlank() } ?: return
        if (write(legacy)) {
            legacyPreferences.edit().remove(legacyKey).apply()
        }
    }

    fun clear() {
        preferences.edit().remove(KEY_SESSION).apply()
    }

    private companion object {
        const val PREFS_NAME = "driver_secure_session"
        const val KEY_SESSION = "sessionEnvelope"
        const val KEY_ALIAS = "driver.secure-session.v1"
    }
}
