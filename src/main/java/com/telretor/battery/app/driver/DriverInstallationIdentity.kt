/*
 * Keeps one identifier per installation in private shared preferences, seeding it from a non-blank
 * legacy id or else a random UUID. Every entry point resolves under one lock, so concurrent first
 * calls store a single value, and serialized runs the caller's block inside that lock. resolve
 * takes read and write functions instead of a Context.
 */
package com.telretor.battery.app.driver

import android.content.Context
import java.util.UUID

object DriverInstallationIdentity {
    private const val prefsName = "driver_app_config_device"
    private const val idKey = "installationId"
    private val lock = Any()

    fun id(context: Context, legacyId: String? = null): String =
        synchronized(lock) {
            resolveLocked(context = context, legacyId = legacyId)
        }

    fun <T> serialized(context: Context, legacyId: String? = null, block: (String) -> T): T =
        synchronized(lock) {
            block(resolveLocked(context = context, legacyId = legacyId))
        }

    internal fun resolve(
        readId: () -> String?,
        persistId: (String) -> Unit,
        legacyId: String? = null,
        createId: () -> String = { UUID.randomUUID().toString() }
    ): String = synchronized(lock) {
        resolveValue(readId, persistId, legacyId, createId)
    }

    private fun resolveLocked(context: Context, legacyId: String?): String {
        val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        return resolveValue(
            readId = { prefs.getString(idKey, null) },
            persistId = { installationId ->
                prefs.edit().putString(idKey, installationId).commit()
            },
            legacyId = legacyId,
            createId = { UUID.randomUUID().toString() }
        )
    }

    private fun resolveValue(
        readId: () -> String?,
        persistId: (String) -> Unit,
        legacyId: String?,
        createId: () -> String
    ): String {
        // Blank stored values count as absent, and stored values are returned trimmed.
        readId()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val created = legacyId?.trim()?.takeIf { it.isNotEmpty() } ?: createId()
        persistId(created)
        return created
    }
}
