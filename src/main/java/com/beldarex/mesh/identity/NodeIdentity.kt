package com.beldarex.mesh.identity

/**
 * Your identity on the mesh. [peerId] is the stable id from the identity
 * store; [displayName] is the human-readable label you choose.
 */
data class NodeIdentity(
    val peerId: String,
    val displayName: String,
) {
    companion object {
        /** Default display name for a fresh install: "Node-" + first 4 chars of the id. */
        fun defaultNameFor(peerId: String): String = "Node-${peerId.take(4)}"
    }
}
