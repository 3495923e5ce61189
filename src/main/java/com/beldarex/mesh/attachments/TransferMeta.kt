package com.beldarex.mesh.attachments

import com.beldarex.mesh.data.MessageType

/**
 * What an inbound FILE_OFFER announced about a transfer, kept while its chunks arrive. [receivedAt]
 * is when the offer came in; [durationMs] is filled in for audio once the file is written.
 */
data class TransferMeta(
    val transferId: String,
    val fromPeerId: String,
    val fileName: String,
    val mime: String?,
    val size: Long,
    val totalChunks: Int,
    val ttl: Int,
    val hop: Int,
    val receivedAt: Long = System.currentTimeMillis(),
    val durationMs: Long? = null,
) {
    /** Audio arrives as a voice note. */
    val isAudio: Boolean
        get() = mime?.startsWith("audio/") == true

    /** The row type the message is stored under, chosen by MIME as the sender chose it. */
    val messageType: MessageType
        get() = when {
            mime?.startsWith("image/") == true -> MessageType.IMAGE
            isAudio -> MessageType.VOICE
            else -> MessageType.FILE
        }
}
