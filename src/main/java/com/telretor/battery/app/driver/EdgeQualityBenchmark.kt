/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns lowercase hex.
 */
package com.telretor.battery.app.driver

import java.security.MessageDigest

internal fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString("") { byte -> "%02x".format(byte) }
