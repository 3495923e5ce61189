package com.beldarex.mesh.crypto

/**
 * An established Noise transport: [encrypt] seals outgoing frames and [decrypt] opens incoming
 * ones, each direction with its own key and counter, so frames must arrive in the order sent.
 */
class NoiseSession(private val keys: NoiseTransportKeys) {
    fun encrypt(plaintext: ByteArray): ByteArray = keys.sendKey.encryptWithAd(ByteArray(0), plaintext)

    /** Throws if the frame was not sealed by the peer's matching send key and counter. */
    fun decrypt(cipherText: ByteArray): ByteArray = keys.receiveKey.decryptWithAd(ByteArray(0), cipherText)
}
