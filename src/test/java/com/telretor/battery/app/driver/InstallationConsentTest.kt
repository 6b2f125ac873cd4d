/*
 * Robolectric tests of DriverInstallationIdentity, which keeps a single installation id, and of
 * AgentXTransitionConsentStore, which records consent per account and endpoint. Stores are
 * recreated between calls, showing that values persist in app storage rather than in the instance.
 */
package com.telretor.battery.app.driver

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallationConsentTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun installationIdAdoptsLegacyIdOnceAndKeepsIt() {
        assertEquals("legacy-1", DriverInstallationIdentity.id(context, " legacy-1 "))
        // Once an id is stored, a different legacy id is ignored.
        assertEquals("legacy-1", DriverInstallationIdentity.id(context, "legacy-2"))
        assertEquals("legacy-1", DriverInstallationIdentity.serialized(context) { it })
    }

    @Test
    fun installationIdCreatedOnceUnderConcurrency() {
        // A blank legacy id is not adopted, so a new id is created and then returned on later
        // calls.
        val created = DriverInstallationIdentity.id(context, " ")
        assertEquals(created, DriverInstallationIdentity.id(context))

        var stored: String? = "  "
        val counter = AtomicInteger()
        val pool = Executors.newFixedThreadPool(4)
        val ids = (1..4).map {
            pool.submit<String> {
                // Four threads start with a blank stored value. The write sleeps 20 ms, widening
                // the gap between reading and storing.
                DriverInstallationIdentity.resolve({ stored }, { Thread.sleep(20); stored = it }, createId = { "id-${counter.incrementAndGet()}" })
            }
        }.map { it.get() }
        pool.shutdown()
        // Every thread returns id-1, so resolution is serialized and no thread keeps a second
        // created id.
        assertEquals(setOf("id-1"), ids.toSet())
    }

    @Test
    fun consentIsGrantedPerAccountAndPersists() {
        val endpoint = "https://agentx.test/v2"
        assertFalse(AgentXTransitionConsentStore(context).isGranted("driver-1", endpoint))
        assertTrue(AgentXTransitionConsentStore(context).grant("driver-1", endpoint))
        // The endpoint is trimmed before lookup, so the padded form matches.
        assertTrue(AgentXTransitionConsentStore(context).isGranted("driver-1", " $endpoint "))
        assertFalse(AgentXTransitionConsentStore(context).isGranted("driver-2", endpoint))
    }

    @Test
    fun consentNeedsAccountAndEndpoint() {
        val store = AgentXTransitionConsentStore(context)
        // A blank endpoint or account is rejected with IllegalArgumentException, for both grant
        // and isGranted.
        assertThrows(IllegalArgumentException::class.java) { store.grant("driver-1", " ") }
        assertThrows(IllegalArgumentException::class.java) { store.isGranted("driver-1", "") }
        assertThrows(IllegalArgumentException::class.java) { store.isGranted(" ", "https://agentx.test/v2") }
    }
}
