package com.beldarex.mesh.ui

import com.beldarex.mesh.data.MessageEntity

/**
 * One row of the chats list: a direct conversation ([peerId]) or a channel ([channelId]) with its
 * newest message.
 */
data class ConversationSummary(
    /** The conversation's key, as [ConversationSummaries.keyFor] gives it. */
    val key: String,
    val peerId: String?,
    val channelId: String?,
    val lastMessage: MessageEntity,
    /** Messages from others that arrived after the conversation was last opened. */
    val unread: Int,
)
