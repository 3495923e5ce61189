package com.beldarex.mesh.crypto

/** Noise CipherState: AEAD with an auto-incrementing 64-bit nonce. */
class CipherState {
    private var key: ByteArray? = null
    private var nonce: Long = 0

    val hasKey: Boolean get() = key != null

    fun initializeKey(k: ByteArray?) {
        // The key is copied, so later changes to the caller's array don't affect it; null clears
        // the key.
        key = k?.copyOf()
        nonce = 0
    }

    fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray {
        // Without a key the data passes through unchanged, as Noise specifies before a key is set.
        val k = key ?: return plaintext
        val ct = NoiseCrypto.encrypt(k, nonce, ad, plaintext)
        // The nonce advances only after success, so a rejected frame leaves both sides' counters
        // in step.
        nonce++
        return ct
    }

    fun decryptWithAd(ad: ByteArray, cipherText: ByteArray): ByteArray {
        val k = key ?: return cipherText
        val pt = NoiseCrypto.decrypt(k, nonce, ad, cipherText)
        nonce++
        return pt
    }

    /**
     * Noise REKEY: replaces k with the first 32 bytes of ENCRYPT(k, maxnonce,
     * empty AD, 32 zero bytes). The nonce is not reset.
     */
    fun rekey() {
        val k = key ?: return
        val maxNonce = -1L // ULLONG_MAX as a signed long — sentinel for "max nonce"
        val zeros = ByteArray(32)
        val sealed = NoiseCrypto.encrypt(k, maxNonce, ByteArray(0), zeros)
        // Keeps the 32 key bytes and drops the tag.
        key = sealed.copyOf(32)
    }
}
