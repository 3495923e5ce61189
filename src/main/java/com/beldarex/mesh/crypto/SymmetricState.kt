package com.beldarex.mesh.crypto

/**
 * Noise SymmetricState: the chaining key, the transcript hash and one [CipherState], over
 * [NoiseCrypto]'s primitives.
 */
class SymmetricState(protocolName: String) {
    private val cipher = CipherState()
    private var h: ByteArray
    private var ck: ByteArray

    init {
        // A name of up to 32 bytes is zero-padded to the hash length; a longer one is hashed.
        val name = protocolName.toByteArray(Charsets.US_ASCII)
        h = if (name.size <= NoiseCrypto.HASH_LEN) name.copyOf(NoiseCrypto.HASH_LEN) else NoiseCrypto.hash(name)
        ck = h.copyOf()
    }

    fun mixHash(data: ByteArray) {
        h = NoiseCrypto.hash(h + data)
    }

    fun mixKey(inputKeyMaterial: ByteArray) {
        val (nextCk, tempKey) = NoiseCrypto.hkdf(ck, inputKeyMaterial, 2)
        ck = nextCk
        cipher.initializeKey(tempKey)
    }

    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        val ct = cipher.encryptWithAd(h, plaintext)
        mixHash(ct)
        return ct
    }

    fun decryptAndHash(cipherText: ByteArray): ByteArray {
        val pt = cipher.decryptWithAd(h, cipherText)
        mixHash(cipherText)
        return pt
    }

    /** Two transport ciphers: the first for initiator-to-responder, the second for the reverse. */
    fun split(): Pair<CipherState, CipherState> {
        val (k1, k2) = NoiseCrypto.hkdf(ck, ByteArray(0), 2)
        return CipherState().apply { initializeKey(k1) } to CipherState().apply { initializeKey(k2) }
    }

    fun handshakeHash(): ByteArray = h.copyOf()
}
