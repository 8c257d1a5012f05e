/*
 * Turns a PIN into a salted PBKDF2-HMAC-SHA256 hash and checks a PIN against such a hash. A caller
 * makes a salt with generateSalt, then keeps that salt string together with the "iterations:hash"
 * string from hashPin. verifyPin needs the same salt string and that stored value. It reads the
 * iteration count back from the stored value, so hashes made with a different count still verify.
 */
package com.app.yuwai

import android.util.Base64

import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

// ==================== PIN SECURITY UTILITIES ====================

object PinCrypto {

    /**
     * Sixteen random bytes encode with NO_WRAP to a 24-character Base64 string, with padding and
     * no line breaks.
     */
    private const val SALT_LENGTH  = 16
    private const val ITERATIONS   = 100_000
    /**
     * This length is in bits: 256 bits gives a 32-byte hash, which is 44 Base64 characters.
     */
    private const val KEY_LENGTH   = 256
    private const val ALGORITHM    = "PBKDF2WithHmacSHA256"
    private const val SEPARATOR    = ":"

    fun generateSalt(): String {
        val salt = ByteArray(SALT_LENGTH)
        SecureRandom().nextBytes(salt)
        return Base64.encodeToString(salt, Base64.NO_WRAP)
    }

    /**
     * Returns "iterations:base64Hash" — iterations stored with hash
     * so future increases don't lock out existing users.
     */
    fun hashPin(pin: String, salt: String): String {
        val saltBytes  = Base64.decode(salt, Base64.NO_WRAP)
        val spec       = PBEKeySpec(pin.toCharArray(), saltBytes, ITERATIONS, KEY_LENGTH)
        val factory    = SecretKeyFactory.getInstance(ALGORITHM)
        val hash       = factory.generateSecret(spec).encoded
        // This wipes only the spec's own copy of the characters; the pin String itself is
        // untouched.
        spec.clearPassword()
        return "$ITERATIONS$SEPARATOR${Base64.encodeToString(hash, Base64.NO_WRAP)}"
    }

    fun verifyPin(pin: String, salt: String, storedHash: String): Boolean {
        return try {
            // With limit 2 the split happens at the first colon only, so "100000:abc" gives
            // "100000" and "abc". A value with no colon yields one part and fails.
            val parts      = storedHash.split(SEPARATOR, limit = 2)
            if (parts.size != 2) return false
            // A non-numeric count fails here. A zero or negative count makes PBEKeySpec throw, and
            // the catch below turns that into false.
            val iterations = parts[0].toIntOrNull() ?: return false
            val expected   = parts[1]

            val saltBytes  = Base64.decode(salt, Base64.NO_WRAP)
            val spec       = PBEKeySpec(pin.toCharArray(), saltBytes, iterations, KEY_LENGTH)
            val factory    = SecretKeyFactory.getInstance(ALGORITHM)
            val computed   = Base64.encodeToString(factory.generateSecret(spec).encoded, Base64.NO_WRAP)
            spec.clearPassword()
            // Constant-time comparison to prevent timing attacks
            constantTimeEquals(expected, computed)
        } catch (e: Exception) {
            // Any failure, such as an undecodable salt or an unavailable algorithm, is reported as
            // a mismatch.
            false
        }
    }

    // Looks at every character so the time taken does not depend on where the strings differ
    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Hashes of the same key length always have equal length, so this early exit only fires on
        // malformed stored values.
        if (a.length != b.length) return false
        var diff = 0
        // XOR is non-zero wherever two characters differ, and OR keeps any such bit until the end.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }
}
