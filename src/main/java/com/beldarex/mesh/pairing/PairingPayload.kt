package com.beldarex.mesh.pairing

/** The data carried by a pairing code. */
data class PairingPayload(
    /** Remote peer's id, lower-cased. */
    val peerId: String,
    /** Sanitized display name of the remote peer. */
    val displayName: String,
)
