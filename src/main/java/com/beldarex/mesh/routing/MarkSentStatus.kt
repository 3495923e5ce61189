package com.beldarex.mesh.routing

import com.beldarex.mesh.model.MessageStatus

/** Marks the message [messageId] as sent once a link has taken it. */
internal suspend fun markSentStatus(router: MessageRouter, messageId: String) {
  router.messageDao.updateStatus(messageId, MessageStatus.SENT.stored)
}
