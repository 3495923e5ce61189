package com.beldarex.mesh.crypto

/**
 * Symmetric channel encryption: an AES-256 key derived from a shared password
 * with Argon2id. Anyone who knows the password can decrypt the channel.
 */
object ChannelKey {

    const val SCHEME = "AES256GCM_CHANNEL"

    fun randomSalt(): ByteArray = GroupCrypto.randomSalt()

    /**
     * Runs Argon2id with 64 MiB and three passes, so each call, including each matches check,
     * costs a full derivation.
     */
    fun derive(password: CharArray, salt: ByteArray): ByteArray = GroupCrypto.deriveKey(password, salt)

    /** A non-reversible fingerprint of the key, used to verify a password without decrypting. */
    fun keyCheck(key: ByteArray): String =
        NoiseCrypto.hash(key).joinToString("") { "%02x".format(it) }

    /** True if [password] (with [salt]) produces the channel's [expectedCheck]. */
    fun matches(password: CharArray, salt: ByteArray, expectedCheck: String): Boolean =
        keyCheck(derive(password, salt)) == expectedCheck

    /**
     * Output is iv(12) || ciphertext || tag(16); decrypt throws if the key or any byte differs.
     */
    fun encrypt(key: ByteArray, plaintext: ByteArray): ByteArray = GroupCrypto.encrypt(key, plaintext)
    fun decrypt(key: ByteArray, sealed: ByteArray): ByteArray = GroupCrypto.decrypt(key, sealed)
}
