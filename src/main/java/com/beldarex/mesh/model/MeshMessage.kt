package com.beldarex.mesh.model

/**
 * A single message flowing through the mesh; the in-memory view the rest of
 * the app works against.
 *
 * A DM carries a [recipientId], a channel message a [channelId].
 */
data class MeshMessage(
    val id: String,
    val senderId: String,
    val recipientId: String? = null,
    val channelId: String? = null,
    val body: String,
    val timestamp: Long = System.currentTimeMillis(),
    val ttl: Int = DEFAULT_TTL,
    val hopCount: Int = 0,
    val status: MessageStatus = MessageStatus.PENDING
) {
    companion object {
        /**
         * Hop budget for new messages, which start at hopCount 0 with timestamp in epoch
         * milliseconds.
         */
        const val DEFAULT_TTL = 10
    }
}
