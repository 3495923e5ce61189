package com.beldarex.mesh.crypto

/**
 * Per-attachment encryption.
 *
 * The sender generates an ephemeral X25519 key pair, does ECDH with the
 * recipient's public X25519 key and derives the file key via HKDF. The file is
 * then encrypted chunk by chunk with that file key (AES-256-GCM, in
 * [GroupCrypto] frames). The receiver derives the same file key from its own
 * private key and the sender's ephemeral public key.
 */
object AttachmentCrypto {

    /**
     * Both sides' X25519 public keys must be exactly this length.
     */
    const val EPHEMERAL_KEY_LEN = 32
    const val SCHEME = "X25519_AESGCM_ATTACHMENT"

    private val CONTEXT = "beldarex-attachment-v1".toByteArray(Charsets.UTF_8)

    /** Material the sender needs: the ephemeral public key (sent in the message) and the file key. */
    class SenderMaterial(val ephemeralPublicKey: ByteArray, val key: ByteArray)

    /** Sender: ephemeral X25519 ECDH against the recipient's public key → file key. */
    fun beginSend(recipientPublicKey: ByteArray): SenderMaterial {
        require(recipientPublicKey.size == EPHEMERAL_KEY_LEN) { "recipient public key must be 32 bytes" }
        // A fresh ephemeral pair per call gives every attachment its own file key, even when the
        // recipient is the same.
        val ephemeral = NoiseCrypto.generateKeyPair()
        val shared = NoiseCrypto.dh(ephemeral.privateKey, recipientPublicKey)
        return SenderMaterial(ephemeral.publicKey, deriveKey(shared))
    }

    /** Receiver: X25519 with our private key + the sender's ephemeral public key → file key. */
    fun beginReceive(localPrivateKey: ByteArray, ephemeralPublicKey: ByteArray): ByteArray {
        require(ephemeralPublicKey.size == EPHEMERAL_KEY_LEN) { "ephemeral key must be 32 bytes" }
        val shared = NoiseCrypto.dh(localPrivateKey, ephemeralPublicKey)
        return deriveKey(shared)
    }

    /**
     * Encrypt one chunk with the file key. The chunk index is bound as AAD
     * so a chunk can't be reordered or swapped undetected.
     */
    fun sealChunk(key: ByteArray, seq: Int, plaintext: ByteArray): ByteArray =
        GroupCrypto.encrypt(key, plaintext, aad(seq))

    /**
     * The seq must equal the one passed to sealChunk; any mismatch fails GCM authentication and
     * throws.
     */
    fun openChunk(key: ByteArray, seq: Int, frame: ByteArray): ByteArray =
        GroupCrypto.decrypt(key, frame, aad(seq))

    /**
     * Sender and receiver must use the same CONTEXT, since changing it changes every derived file
     * key.
     */
    private fun deriveKey(shared: ByteArray): ByteArray =
        NoiseCrypto.hkdf(CONTEXT, shared, 1).first()

    /**
     * For example, chunk 7 gives the AAD bytes "chunk:7".
     */
    private fun aad(seq: Int) = "chunk:$seq".toByteArray(Charsets.UTF_8)
}
