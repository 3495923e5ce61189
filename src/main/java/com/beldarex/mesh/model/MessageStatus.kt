package com.beldarex.mesh.model

/**
 * Lifecycle states for a [MeshMessage]. [stored] is the word kept in the messages table, the one
 * MessageDao's SQL tests for; an outgoing message read by its recipient is stored 'Seen', and an
 * inbound message read here is set 'Read' by MessageDao.markInboundRead.
 */
enum class MessageStatus(val stored: String) {
    /**
     * Default status of a newly built MeshMessage.
     */
    PENDING("Queued"),
    SENT("Sent"),
    DELIVERED("Delivered"),
    READ("Seen"),
    FAILED("Failed")
}
