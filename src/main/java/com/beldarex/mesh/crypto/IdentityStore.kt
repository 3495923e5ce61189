/*
 * Gives this device a lasting identity made of an X25519 Noise key pair and an Ed25519 signing key
 * pair, plus a peer ID hashed from the signing public key. Each pair loads lazily from
 * SharedPreferences on first use. Private keys are stored only after AES-GCM encryption under an
 * Android Keystore key, with a separate alias for each pair. If any stored value cannot be decoded
 * or decrypted, a new pair is made and saved over the old one, which changes the identity.
 */
package com.beldarex.mesh.crypto

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class IdentityStore(private val context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads load or create the pair
     * only once.
     */
    val noiseKeyPair: NoiseCrypto.KeyPair by lazy { loadOrCreateKeyPair() }
    val signingKeyPair: Ed25519Signing.KeyPair by lazy { loadOrCreateSigningKeyPair() }

    val peerId: String by lazy {
        // Reading peerId forces the signing pair to load; each hash byte becomes two lowercase hex
        // digits.
        NoiseCrypto.hash(signingKeyPair.publicKey).joinToString("") { "%02x".format(it) }
    }

    private fun loadOrCreateKeyPair(): NoiseCrypto.KeyPair {
        val publicHex = prefs.getString(KEY_PUBLIC, null)
        val privateHex = prefs.getString(KEY_PRIVATE, null)
        if (publicHex != null && privateHex != null) {
            // Bad hex, a truncated blob or a failed GCM tag check throws here and falls through to
            // regeneration.
            return runCatching {
                val protectedPrivate = hexToBytes(privateHex)
                val decrypted = unprotect(protectedPrivate, KEYSTORE_ALIAS)
                NoiseCrypto.KeyPair(privateKey = decrypted, publicKey = hexToBytes(publicHex))
            }.getOrElse {
                Log.w(TAG, "Failed to load identity, regenerating", it)
                // Regenerating overwrites both stored values, so peers that knew the old public
                // key will no longer match it.
                createAndPersist()
            }
        }
        return createAndPersist()
    }

    private fun createAndPersist(): NoiseCrypto.KeyPair {
        val pair = NoiseCrypto.generateKeyPair()
        val protectedPrivate = protect(pair.privateKey, KEYSTORE_ALIAS)
        prefs.edit()
            .putString(KEY_PUBLIC, toHex(pair.publicKey))
            .putString(KEY_PRIVATE, toHex(protectedPrivate))
            .apply()
        return pair
    }

    private fun loadOrCreateSigningKeyPair(): Ed25519Signing.KeyPair {
        val publicHex = prefs.getString(KEY_SIGNING_PUBLIC, null)
        val privateHex = prefs.getString(KEY_SIGNING_PRIVATE, null)
        if (publicHex != null && privateHex != null) {
            return runCatching {
                val protectedPrivate = hexToBytes(privateHex)
                val decrypted = unprotect(protectedPrivate, SIGNING_KEYSTORE_ALIAS)
                // The public key is recomputed from the decrypted private key; the stored signing
                // public hex is only checked for presence.
                Ed25519Signing.KeyPair(
                    privateKey = decrypted,
                    publicKey = Ed25519Signing.publicFromPrivate(decrypted),
                )
            }.getOrElse {
                Log.w(TAG, "Failed to load signing identity, regenerating", it)
                createAndPersistSigning()
            }
        }
        return createAndPersistSigning()
    }

    private fun createAndPersistSigning(): Ed25519Signing.KeyPair {
        val pair = Ed25519Signing.generateKeyPair()
        val protectedPrivate = protect(pair.privateKey, SIGNING_KEYSTORE_ALIAS)
        prefs.edit()
            .putString(KEY_SIGNING_PUBLIC, toHex(pair.publicKey))
            .putString(KEY_SIGNING_PRIVATE, toHex(protectedPrivate))
            .apply()
        return pair
    }

    private fun secretKey(alias: String): SecretKey {
        // load(null) is required before the Android Keystore can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // An entry under this alias that is not a secret key is treated as absent, and a new key
        // is generated.
        val entry = keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry
        if (entry != null) return entry.secretKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // Creates a 256-bit AES key kept inside the Keystore, limited to GCM with no padding, for
        // both encrypting and decrypting.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    // Output layout: 12-byte GCM IV followed by ciphertext and tag.
    private fun protect(privateKey: ByteArray, alias: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(alias))
        // The IV comes from the cipher after init, so it must be stored beside the ciphertext for
        // unprotect to decrypt.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(privateKey)
        return iv + encrypted
    }

    private fun unprotect(protectedBytes: ByteArray, alias: String): ByteArray {
        // Splits the layout written by protect; an input under 12 bytes makes copyOfRange throw.
        // The 128-bit tag length matches the GCM default used on encryption.
        val iv = protectedBytes.copyOfRange(0, 12)
        val encrypted = protectedBytes.copyOfRange(12, protectedBytes.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey(alias), GCMParameterSpec(128, iv))
        return cipher.doFinal(encrypted)
    }

    /**
     * Negative bytes format as their unsigned value, for example -1 becomes "ff".
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    private fun hexToBytes(value: String): ByteArray {
        // An odd-length string loses its last character; for example "0aff" gives two bytes, 0x0a
        // and 0xff (stored as -1).
        val out = ByteArray(value.length / 2)
        var i = 0
        while (i < out.size) {
            // Non-hex characters make toInt throw, which the loaders' runCatching turns into
            // regeneration.
            out[i] = value.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            i++
        }
        return out
    }

    companion object {
        private const val TAG = "IdentityStore"
        private const val PREFS = "mesh_crypto_identity"
        private const val KEY_PUBLIC = "x25519_public"
        private const val KEY_PRIVATE = "x25519_private_protected"
        private const val KEY_SIGNING_PUBLIC = "ed25519_public"
        private const val KEY_SIGNING_PRIVATE = "ed25519_private_protected"
        private const val KEYSTORE_ALIAS = "beldarex_mesh_identity_aes"
        private const val SIGNING_KEYSTORE_ALIAS = "beldarex_mesh_signing_aes"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
