/*
 * Derives 256-bit AES keys from a passphrase with Argon2id, and seals and opens data with
 * AES-256-GCM. One SecureRandom supplies both the salts and the IVs. encrypt draws a fresh IV on
 * every call, and the same key and associated data must reach decrypt. If either differs, doFinal
 * throws instead of returning plaintext.
 */
package com.beldarex.mesh.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Group crypto for BeldaRex: Argon2id group-key derivation from a shared
 * passphrase and AES-256-GCM message encryption.
 *
 * Stored sealed layout: iv[12] || ciphertext || gcmTag (tag is appended by JCE).
 */
object GroupCrypto {

    private const val SALT_LEN = 16
    private const val IV_LEN = 12
    private const val KEY_BITS = 256
    private const val TAG_BITS = 128

    // Argon2id tunables.
    private const val MEMORY_KIB = 64 * 1024
    /**
     * The cost is 64 MiB of memory (65536 KiB), 3 passes and 1 lane. Changing any of these changes
     * every derived key, so existing passwords and salts stop reproducing earlier keys.
     */
    private const val ITERATIONS = 3
    private const val PARALLELISM = 1

    private val random = SecureRandom()

    fun randomSalt(): ByteArray = ByteArray(SALT_LEN).also(random::nextBytes)

    /** Derive a 256-bit AES key from the group passphrase using Argon2id. */
    fun deriveKey(passphrase: CharArray, salt: ByteArray): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(ITERATIONS)
            .withMemoryAsKB(MEMORY_KIB)
            .withParallelism(PARALLELISM)
            .withSalt(salt)
            .build()
        val generator = Argon2BytesGenerator().also { it.init(params) }
        // KEY_BITS / 8 gives 32 bytes, the AES-256 key length.
        val key = ByteArray(KEY_BITS / 8)
        generator.generateBytes(passphrase, key)
        return key
    }

    fun encrypt(key: ByteArray, plaintext: ByteArray, associatedData: ByteArray? = null): ByteArray {
        val iv = ByteArray(IV_LEN).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        // When this is null no AAD is bound, so decrypt must receive the same associated bytes for
        // the tag to verify.
        if (associatedData != null) cipher.updateAAD(associatedData)
        val ct = cipher.doFinal(plaintext)
        // The output length is 12 + plaintext length + 16. For example, a 100-byte plaintext seals
        // to 128 bytes.
        return iv + ct
    }

    fun decrypt(key: ByteArray, sealed: ByteArray, associatedData: ByteArray? = null): ByteArray {
        // Input of 12 bytes or fewer throws IllegalArgumentException here. Input that passes but
        // is shorter than the 16-byte tag still fails in doFinal.
        require(sealed.size > IV_LEN) { "sealed data too short" }
        val iv = sealed.copyOfRange(0, IV_LEN)
        val ct = sealed.copyOfRange(IV_LEN, sealed.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        if (associatedData != null) cipher.updateAAD(associatedData)
        return cipher.doFinal(ct)
    }
}
