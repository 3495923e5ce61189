/*
 * Room row for one stored message: sender, optional recipient or channel, text, hop and delivery
 * fields, plus optional attachment, reply and reaction data.
 */
package com.beldarex.mesh.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Columns differ from property names: senderId is stored as fromPeerId, recipientId as toPeerId,
 * and body as text.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "fromPeerId") val senderId: String,
    @ColumnInfo(name = "toPeerId") val recipientId: String?,
    val channelId: String?,
    @ColumnInfo(name = "text") val body: String,
    val timestamp: Long,
    val ttl: Int,
    val hopCount: Int,
    val status: String,
    val messageType: String = "TEXT",
    val attachmentName: String? = null,
    val attachmentMime: String? = null,
    val attachmentSize: Long = 0,
    val attachmentPath: String? = null,
    val attachmentState: String? = null,
    val transferProgress: Int = 0,
    val encryption: String? = null,
    val durationMs: Long? = null,
    val replyToId: String? = null,
    val replyPreview: String? = null,
    val reactions: String? = null,
    val isRelayed: Boolean = false,
)
