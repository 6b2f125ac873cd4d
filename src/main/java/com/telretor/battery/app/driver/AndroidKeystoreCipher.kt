/*
 * Holds an AES key in the Android keystore under the given alias and hands encryption and the
 * envelope format to AesGcmCodec. The key is looked up on every call and generated if missing, so
 * instances with the same alias use the same key.
 */
package com.telretor.battery.app.driver

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidKeystoreCipher(private val alias: String) {
    /**
     * Loading with null initialises the AndroidKeyStore provider, which needs no stream or
     * password.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * The generated key is 256-bit AES, limited to GCM without padding. Randomized encryption is
     * required, so callers cannot supply their own IV, which fits AesGcmCodec.encrypt letting the
     * cipher choose one.
     */
    private fun key(): SecretKey {
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    fun encrypt(value: ByteArray, aad: ByteArray): String =
        AesGcmCodec.encrypt(key(), value, aad)

    fun decrypt(envelope: String, aad: ByteArray): ByteArray =
        AesGcmCodec.decrypt(key(), envelope, aad)
}
