package com.beldarex.mesh.crypto

/**
 * Anonymous public-key encryption to one X25519 key. Each seal uses a fresh ephemeral key pair;
 * the key comes from HKDF over the ephemeral-static DH, so nonce 0 is never reused.
 *
 * Sealed layout: ephemeralPublic(32) || ciphertext || tag(16).
 */
object SealedBox {

    private const val OVERHEAD = NoiseCrypto.DH_LEN + NoiseCrypto.TAG_LEN

    fun seal(recipientPublic: ByteArray, plaintext: ByteArray, ad: ByteArray): ByteArray {
        val ephemeral = NoiseCrypto.generateKeyPair()
        val key = deriveKey(ephemeral.publicKey, NoiseCrypto.dh(ephemeral.privateKey, recipientPublic))
        return ephemeral.publicKey + NoiseCrypto.encrypt(key, 0, ad, plaintext)
    }

    /** Throws if [sealed] was not sealed to this key with the same [ad], or was altered. */
    fun open(recipientPrivate: ByteArray, sealed: ByteArray, ad: ByteArray): ByteArray {
        require(sealed.size >= OVERHEAD) { "sealed box too short" }
        val ephemeralPublic = sealed.copyOfRange(0, NoiseCrypto.DH_LEN)
        val key = deriveKey(ephemeralPublic, NoiseCrypto.dh(recipientPrivate, ephemeralPublic))
        return NoiseCrypto.decrypt(key, 0, ad, sealed.copyOfRange(NoiseCrypto.DH_LEN, sealed.size))
    }

    private fun deriveKey(ephemeralPublic: ByteArray, shared: ByteArray): ByteArray =
        NoiseCrypto.hkdf(ephemeralPublic, shared, 1).first()
}
