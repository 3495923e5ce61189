package com.beldarex.mesh.model

/**
 * Status of a relationship between the local device and a contact on the
 * mesh.
 */
enum class ContactStatus {
    /**
     * The two pending states record which side sent the request.
     */
    PENDING_OUTGOING,
    PENDING_INCOMING,
    ACCEPTED,
    DECLINED,
    BLOCKED
}
