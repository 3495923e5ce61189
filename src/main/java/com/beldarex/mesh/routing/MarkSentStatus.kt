package com.beldarex.mesh.routing

import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.model.MessageStatus

/** Marks [entity] as sent once it has been flooded. */
private suspend fun markSentStatus(router: MessageRouter, entity: MessageEntity) {
  // Only the id is used; other fields of [entity] are not read.
  router.messageDao.updateStatus(entity.id, MessageStatus.SENT.stored)
}
