package com.beldarex.mesh.crypto

/** Which side of a Noise handshake this end plays: the initiator sends the first message. */
enum class NoiseRole { INITIATOR, RESPONDER }
