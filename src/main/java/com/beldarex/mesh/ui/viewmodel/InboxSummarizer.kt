package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.ui.ConversationSummaries
import com.beldarex.mesh.ui.ConversationSummary

/** Fold all messages into conversation summaries for the inbox. */
suspend fun summarizeInbox(
    messages: List<MessageEntity>,
    opened: Map<String, Long>,
    me: String,
): List<ConversationSummary> =
    ConversationSummaries.build(messages, me) { key -> opened[key] ?: 0L }
