/*
 * Decides from a hash of the key whether it falls inside a percentage rollout, so the same key and
 * percent always give the same answer.
 */
package com.telretor.battery.app.driver

import java.security.MessageDigest

object StableVoiceRollout {
    fun isEnrolled(key: String, rolloutPercent: Int): Boolean {
        val percent = rolloutPercent.coerceIn(0, 100)
        if (percent == 0) return false
        if (percent == 100) return true
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // The first two digest bytes form a bucket from 0 to 65535; bucket 1234 gives 34, which is
        // enrolled when percent is above 34.
        val bucket = ((digest[0].toInt() and 0xff) shl 8) or (digest[1].toInt() and 0xff)
        return (bucket % 100) < percent
    }
}
