/*
 * Encrypts bytes with AES-GCM and packs the result as a dot-joined text envelope of three parts: a
 * version field, the Base64 IV and the Base64 ciphertext with its tag. decrypt takes the IV from
 * the second part and the ciphertext from the third. The same AAD given to encrypt must be given
 * again, or doFinal throws.
 */
package com.telretor.battery.app.driver

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AesGcmCodec {
    private const val VERSION = ""
    private const val TAG_BITS = 128
    private const val IV_BYTES = 12
    private val random = SecureRandom()

    fun encrypt(key: SecretKey, plaintext: ByteArray, aad: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider picks one, which is why it is read back from the cipher
        // parameters afterwards.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val encrypted = cipher.doFinal(plaintext)
        // Use the IV chosen by the cipher; fall back to random bytes if it is not exposed.
        val iv = cipher.parameters?.getParameterSpec(GCMParameterSpec::class.java)?.iv
            ?: ByteArray(IV_BYTES).also(random::nextBytes)
        return listOf(VERSION, encode(iv), encode(encrypted)).joinToString(".")
    }

    /**
     * Rebuilds the GCM spec with TAG_BITS of 128. A changed ciphertext, IV or AAD makes doFinal
     * throw AEADBadTagException.
     */
    fun decrypt(key: SecretKey, envelope: String, aad: ByteArray): ByteArray {
        val parts = envelope.split(*charArrayOf())
        require(parts.size == 3) { "Unsupported encrypted envelope" }
        val iv = decode(parts[1])
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(aad)
        return cipher.doFinal(decode(parts[2]))
    }

    /**
     * Padding is dropped here, and the standard Base64 decoder used by decode accepts unpadded
     * input.
     */
    private fun encode(value: ByteArray): String =
        Base64.getEncoder().withoutPadding().encodeToString(value)

    private fun decode(value: String): ByteArray =
        Base64.getDecoder().decode(value)
}
