/*
 * Checks when the voice second pass and Android edge chat are switched on, how percentage rollouts
 * place an identifier, and when a conversation should start anew. Enrollment hashes the identifier
 * into a bucket from 0 to 99 and enrolls it when the bucket is below the percent, as the bucket
 * comments show. Each gate is tested by switching off one condition at a time.
 */
package com.telretor.battery.app.driver

import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RolloutConfigTest {
    private val manifest = "https://mirror.test/driver-models/voice-model-manifest.json"

    @Test
    fun configsGateFeaturesAndRolloutsBucketStably() {
        // The default voice config has no manifest URL, so no second pass; a copy with the URL
        // turns it on.
        val voice = VoiceRecognitionConfig()
        assertFalse(voice.secondPassAvailable)
        assertTrue(voice.copy(modelManifestUrl = manifest).secondPassAvailable)
        // SHA-256("driver-1") starts 0xAF 0x8F: bucket 44943 % 100 = 43.
        assertFalse(StableVoiceRollout.isEnrolled("driver-1", 43))
        assertTrue(StableVoiceRollout.isEnrolled("driver-1", 44))

        val edge = EdgeChatConfig(enabled = true, android = EdgeChatPlatformConfig(true, 84, false))
        // A default EdgeChatConfig is off for Android.
        assertFalse(EdgeChatConfig().enabledForAndroid())
        assertTrue(edge.enabledForAndroid())
        // The salted digest of "driver-2" starts 0xCE 0x2F: bucket 52783 % 100 = 83.
        assertFalse(EdgeChatRollout.isEnrolled("driver-2", 83))
        assertTrue(EdgeChatRollout.isEnrolled("driver-2", 84))
    }

    @Test
    fun everyGateAndRolloutEdge() {
        val voice = VoiceRecognitionConfig(modelManifestUrl = manifest)
        // Each copy turns off just one condition, and any one of them is enough to disable the
        // second pass.
        listOf(
            voice.copy(enabled = false), voice.copy(emergencyDisabled = true),
            voice.copy(secondPassEnabled = false), voice.copy(rolloutPercent = 0),
        ).forEach { assertFalse(it.toString(), it.secondPassAvailable) }

        val android = EdgeChatPlatformConfig(true, 10, false)
        listOf(
            EdgeChatConfig(enabled = false, android = android), EdgeChatConfig(enabled = true, android = android.copy(enabled = false)),
            EdgeChatConfig(enabled = true, android = android.copy(emergencyDisabled = true)),
            EdgeChatConfig(enabled = true, android = android.copy(rolloutPercent = 0)),
        ).forEach { assertFalse(it.toString(), it.enabledForAndroid()) }

        // At 0 percent these ids are never enrolled; at 100 they always are.
        assertFalse(StableVoiceRollout.isEnrolled("driver-1", 0))
        assertFalse(EdgeChatRollout.isEnrolled("driver-2", 0))
        assertTrue(StableVoiceRollout.isEnrolled("driver-1", 100))
        assertTrue(EdgeChatRollout.isEnrolled("driver-2", 100))
    }

    @Test
    fun newConversationAfterIdleTimeoutOrDayChange() {
        val utc = ZoneId.of("UTC")
        // 23:50 UTC, ten minutes before the UTC day ends.
        val last = Instant.parse("2026-01-01T23:50:00Z").toEpochMilli()
        fun startsNew(lastMs: Long?, nowMs: Long, zone: ZoneId = utc) =
            ConversationLifecyclePolicy.shouldStartNew(lastMs, nowMs, zone)

        // requiresNewSession starts a new conversation even with no previous one.
        assertTrue(ConversationLifecyclePolicy.shouldStartNew(null, last, utc, requiresNewSession = true))
        // No previous time, a zero time, a time after now and a gap of one minute all keep the
        // conversation.
        assertFalse(startsNew(null, last))
        assertFalse(startsNew(0L, last))
        assertFalse(startsNew(last + 1, last))
        assertFalse(startsNew(last - 60_000, last))
        // 23:50 to 00:05 crosses midnight in UTC but not in UTC+8.
        assertTrue(startsNew(last, last + 15 * 60_000))
        assertFalse(startsNew(last, last + 15 * 60_000, ZoneId.of("+08:00")))
        // A gap of exactly IDLE_TIMEOUT_MS starts a new conversation; one millisecond less does
        // not.
        assertTrue(startsNew(last, last + ConversationLifecyclePolicy.IDLE_TIMEOUT_MS, ZoneId.of("+08:00")))
        assertFalse(startsNew(last, last + ConversationLifecyclePolicy.IDLE_TIMEOUT_MS - 1, ZoneId.of("+08:00")))
    }
}
