/*
 * Checks that SecureSessionStore keeps the session JSON as an envelope in the
 * "driver_secure_session" preferences, under sessionEnvelope, without the token in plain text.
 * Write makes a new envelope each time, read leaves it alone and clear removes it. migrateLegacy
 * moves a plaintext driverAppSession out of another preferences file, but only when it has
 * something to move.
 */
package com.telretor.battery.app.driver

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureSessionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Opens the store's own preferences so the test can inspect the stored envelope directly.
     */
    private val stored = context.getSharedPreferences("driver_secure_session", Context.MODE_PRIVATE)
    private val legacy = context.getSharedPreferences("driver_legacy", Context.MODE_PRIVATE)
    private val session = """{"token":"t-123","userId":"42"}"""

    private fun envelope() = stored.getString("sessionEnvelope", null)

    @Test
    fun writeStoresAFreshEnvelopeThatReadKeepsAndClearRemoves() {
        val store = SecureSessionStore(context)
        assertNull(store.read())
        assertTrue(store.write(session))
        val first = envelope()!!
        // The token does not appear in the stored text.
        assertFalse(first.contains("t-123"))
        assertTrue(store.write(session))
        // Writing the same session again produces a different envelope, so two envelopes cannot be
        // compared to tell if the session changed.
        assertNotEquals(first, envelope())
        val second = envelope()
        store.read()
        // Reading does not rewrite the envelope.
        assertEquals(second, envelope())
        store.clear()
        assertNull(envelope())
    }

    @Test
    fun migrateLegacyMovesPlaintextOnlyWhenThereIsSomethingToMove() {
        val store = SecureSessionStore(context)
        legacy.edit().putString("driverAppSession", " ").commit()
        // A blank legacy value is neither migrated nor removed.
        store.migrateLegacy(legacy)
        assertNull(envelope())
        assertTrue(legacy.contains("driverAppSession"))

        legacy.edit().putString("driverAppSession", session).commit()
        store.migrateLegacy(legacy)
        val migrated = envelope()!!
        assertFalse(migrated.contains("t-123"))
        // After a migration, only the envelope holds the session.
        assertFalse(legacy.contains("driverAppSession"))

        // With an envelope already stored, a stale plaintext copy is dropped, not migrated.
        legacy.edit().putString("driverAppSession", """{"token":"stale"}""").commit()
        store.migrateLegacy(legacy)
        assertEquals(migrated, envelope())
        assertFalse(legacy.contains("driverAppSession"))
    }
}
