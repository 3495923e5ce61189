package com.beldarex.mesh.model

/**
 * Lifecycle states for a [MeshMessage].
 */
enum class MessageStatus {
    /**
     * Default status of a newly built MeshMessage.
     */
    PENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED
}
