package com.beldarex.mesh.security

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The App Lock PIN credential: a random salt and a PBKDF2 hash of the PIN, never the PIN itself.
 */
class PinStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Shortest PIN that [setPin] callers accept. */
    val minLength: Int = MIN_LENGTH

    fun isConfigured(): Boolean = prefs.contains(KEY_HASH) && prefs.contains(KEY_SALT)

    fun setPin(pin: CharArray) {
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString(KEY_SALT, Base64.getEncoder().encodeToString(salt))
            .putString(KEY_HASH, Base64.getEncoder().encodeToString(hash(pin, salt)))
            .apply()
    }

    /** True when [pin] hashes to the stored hash; false when no PIN is set. */
    fun verify(pin: CharArray): Boolean {
        val salt = prefs.getString(KEY_SALT, null)?.let { Base64.getDecoder().decode(it) } ?: return false
        val stored = prefs.getString(KEY_HASH, null)?.let { Base64.getDecoder().decode(it) } ?: return false
        return MessageDigest.isEqual(stored, hash(pin, salt))
    }

    fun clear() {
        prefs.edit().remove(KEY_SALT).remove(KEY_HASH).apply()
    }

    private fun hash(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, ITERATIONS, HASH_BITS)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private companion object {
        const val PREFS = "mesh_app_lock_pin"
        const val KEY_SALT = "salt"
        const val KEY_HASH = "hash"
        const val MIN_LENGTH = 4
        const val SALT_BYTES = 16
        const val ITERATIONS = 120_000
        const val HASH_BITS = 256
    }
}
