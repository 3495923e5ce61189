package com.beldarex.mesh.ui

import com.beldarex.mesh.data.MessageEntity

/**
 * Folds stored messages into one [ConversationSummary] per direct or channel conversation.
 */
object ConversationSummaries {

    /**
     * The key of the conversation a message belongs to: "channel:<channelId>" for a channel,
     * otherwise "chat:<other party>" — the recipient when it isn't [me], else the sender. The same
     * key names a chat's mute setting.
     */
    fun keyFor(senderId: String, channelId: String?, me: String, recipientId: String?): String =
        if (channelId != null) "channel:$channelId"
        else "chat:${recipientId?.takeIf { it != me } ?: senderId}"

    /**
     * One summary per conversation in [messages], newest conversation first. [openedAt] gives the
     * time a conversation key was last opened (0 when never); messages from others after it count
     * as unread.
     */
    fun build(messages: List<MessageEntity>, me: String, openedAt: (String) -> Long): List<ConversationSummary> =
        messages.groupBy { keyFor(it.senderId, it.channelId, me, it.recipientId) }
            .map { (key, rows) ->
                val last = rows.maxBy { it.timestamp }
                val opened = openedAt(key)
                ConversationSummary(
                    key = key,
                    peerId = if (last.channelId == null) key.removePrefix("chat:") else null,
                    channelId = last.channelId,
                    lastMessage = last,
                    unread = rows.count { it.senderId != me && it.timestamp > opened },
                )
            }
            .sortedByDescending { it.lastMessage.timestamp }
}
