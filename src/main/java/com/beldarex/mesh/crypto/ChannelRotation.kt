package com.beldarex.mesh.crypto

/**
 * Key-rotation distribution.
 *
 * A new channel salt, key check and key are packed together and sealed to each
 * member's own X25519 encryption key (sealed-box), so only that member can
 * open it.
 */
object ChannelRotation {

    const val SCHEME = "X25519_CHANNEL_ROTATION"

    private val CONTEXT = "beldarex-channel-rotation-v1".toByteArray(Charsets.UTF_8)

    /** Seal [plaintext] to one member's encryption public key. */
    fun sealToMember(memberEncryptionKey: ByteArray, plaintext: ByteArray): ByteArray =
        SealedBox.seal(memberEncryptionKey, plaintext, CONTEXT)

    /** Member: open a rotation blob addressed to us. Throws if not for us / tampered. */
    fun openForMember(localPrivateKey: ByteArray, sealed: ByteArray): ByteArray =
        SealedBox.open(localPrivateKey, sealed, CONTEXT)

    // Pack the (new salt, new key check, new key) triple for sealing.
    fun pack(salt: ByteArray, keyCheck: String, key: ByteArray): ByteArray {
        val kcBytes = keyCheck.toByteArray(Charsets.UTF_8)
        // Layout is saltLen(1) || kcLen(1) || salt || keyCheck || key. A 16-byte salt, 64-byte
        // check and 32-byte key make 114 bytes.
        val out = ByteArray(1 + 1 + salt.size + kcBytes.size + key.size)
        var i = 0
        // Each length is stored in one byte, so salt and key-check bytes must stay at most 255 for
        // unpack to read them back.
        out[i++] = (salt.size and 0xFF).toByte()
        out[i++] = (kcBytes.size and 0xFF).toByte()
        salt.copyInto(out, i); i += salt.size
        kcBytes.copyInto(out, i); i += kcBytes.size
        key.copyInto(out, i)
        return out
    }

    fun unpack(blob: ByteArray): Triple<ByteArray, String, ByteArray> {
        require(blob.size >= 2) { "rotation blob too short" }
        var i = 0
        val saltLen = blob[i++].toInt() and 0xFF
        val kcLen = blob[i++].toInt() and 0xFF
        // copyOfRange throws if a stated length runs past the end of the blob.
        val salt = blob.copyOfRange(i, i + saltLen); i += saltLen
        val keyCheck = String(blob.copyOfRange(i, i + kcLen), Charsets.UTF_8); i += kcLen
        // The key has no length prefix and is everything after the key check, so nothing may
        // follow it in the blob.
        val key = blob.copyOfRange(i, blob.size)
        return Triple(salt, keyCheck, key)
    }
}
