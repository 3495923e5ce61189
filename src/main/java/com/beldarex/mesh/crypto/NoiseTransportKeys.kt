package com.beldarex.mesh.crypto

/** The result of a finished handshake: one cipher per direction and the transcript hash. */
class NoiseTransportKeys(
    val sendKey: CipherState,
    val receiveKey: CipherState,
    val handshakeHash: ByteArray,
)
