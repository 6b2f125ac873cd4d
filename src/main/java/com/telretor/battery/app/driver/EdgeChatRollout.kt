package com.telretor.battery.app.driver

import java.security.MessageDigest

object EdgeChatRollout {
    /**
     * Buckets users by a stable hash of their id, so enrollment does not
     * change between launches.
     */
    fun isEnrolled(stableUserId: String, percentage: Int): Boolean {
        if (percentage <= 0) return false
        if (percentage >= 100) return true
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("edge-chat-android-v1:$stableUserId".toByteArray())
        // Bucket 0–99 from the first two digest bytes, e.g. bytes 0x01, 0x02 give 258, so bucket
        // 58.
        val bucket = ((digest[0].toInt() and 0xff) shl 8 or (digest[1].toInt() and 0xff)) % 100
        return bucket < percentage
    }
}
