/*
 * Encrypts and decrypts single chat fields with a per-account 32-byte AES key. That key is wrapped
 * through AndroidKeystoreCipher and kept in private SharedPreferences under a name built from the
 * SHA-256 of the account id, then cached in memory for each account. Every call binds its payload
 * to the schema version, account scope, entity type and id, and field name through the aad.
 * Decrypt therefore needs the same five arguments that encrypt received.
 */
package com.telretor.battery.app.driver

import android.content.Context
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class ChatFieldCipher(context: Context) {
  private val preferences = context.applicationContext
    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  private val wrappingCipher = AndroidKeystoreCipher(WRAPPING_KEY_ALIAS)
  private val random = SecureRandom()
  private val cachedKeys = ConcurrentHashMap<String, SecretKey>()

  fun encrypt(
    accountId: String,
    scope: String,
    recordId: String,
    field: String,
    plaintext: String,
  ): String = AesGcmCodec.encrypt(
    key = dataKey(accountId),
    plaintext = plaintext.toByteArray(StandardCharsets.UTF_8),
    aad = aad(accountId, scope, recordId, field),
  )

  fun decrypt(
    accountId: String,
    scope: String,
    recordId: String,
    field: String,
    payload: String,
  ): String = String(
    AesGcmCodec.decrypt(
      key = dataKey(accountId),
      envelope = payload,
      aad = aad(accountId, scope, recordId, field),
    ),
    StandardCharsets.UTF_8,
  )

  fun clearCachedKey(accountId: String) {
    cachedKeys.remove(accountId)
  }

  fun clearAllCachedKeys() {
    cachedKeys.clear()
  }

  /**
   * Removes both the cached and the stored key and returns whether the removal committed. The next
   * dataKey call for this account generates a new key.
   */
  fun deleteAccountKey(accountId: String): Boolean {
    cachedKeys.remove(accountId)
    return preferences.edit().remove("accountKey.${accountScope(accountId)}").commit()
  }

  /**
   * Synchronized so that two threads on this instance cannot each create and persist a different
   * key for the same account. The cache check also runs under the lock.
   */
  @Synchronized
  private fun dataKey(accountId: String): SecretKey {
    require(accountId.isNotBlank()) { "A stable account id is required" }
    cachedKeys[accountId]?.let { return it }

    val scope = accountScope(accountId)
    val preferenceKey = "accountKey.$scope"
    val aad = "driver-chat-key-v1:$scope".toByteArray(StandardCharsets.UTF_8)

    // Unwrap the stored key; if missing or unreadable, generate and persist a new one.
    val rawKey = preferences.getString(preferenceKey, null)
      ?.let { envelope -> wrappingCipher.decrypt(envelope, aad) }
      ?: ByteArray(32).also { generated ->
        random.nextBytes(generated)
        val wrapped = wrappingCipher.encrypt(generated, aad)
        check(preferences.edit().putString(preferenceKey, wrapped).commit()) {
          "Unable to persist wrapped chat key"
        }
      }

    return SecretKeySpec(rawKey, "AES").also { cachedKeys[accountId] = it }
  }

  private fun aad(
    accountId: String,
    entityType: String,
    entityId: String,
    fieldName: String,
  ): ByteArray {
    // Only conversation and message records are accepted. For example, message m1 with field body
    // gives schemaVersion=chat-history-v1|accountScope=<64 hex
    // chars>|entityType=message|entityId=m1|fieldName=body.
    require(entityType in setOf("conversation", "message")) { "Unsupported chat entity type" }
    require(entityId.isNotBlank() && fieldName.isNotBlank()) { "Entity id and field name are required" }
    return (
      "schemaVersion=${ChatHistoryContract.SCHEMA_VERSION}" +
        "|accountScope=${accountScope(accountId)}" +
        "|entityType=$entityType" +
        "|entityId=$entityId" +
        "|fieldName=$fieldName"
      ).toByteArray(StandardCharsets.UTF_8)
  }

  companion object {
    const val PREFS_NAME = "driver_chat_keys"
    const val WRAPPING_KEY_ALIAS = "driver.chat-wrapping.v1"

    /**
     * Lowercase hex SHA-256 of the id, always 64 characters, used in place of the raw id in
     * preference keys and aad.
     */
    fun accountScope(accountId: String): String {
      require(accountId.isNotBlank()) { "A stable account id is required" }
      return MessageDigest.getInstance("SHA-256")
        .digest(accountId.toByteArray(StandardCharsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
  }
}
