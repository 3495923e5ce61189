package com.beldarex.mesh.routing

import com.beldarex.mesh.attachments.AttachmentTransferManager

/** Hands the attachment bytes to [manager] for transfer to [recipientId]. */
private suspend fun deliverAttachment(
  manager: AttachmentTransferManager,
  recipientId: String,
  fileName: String,
  mime: String,
  bytes: ByteArray,
  messageId: String,
): AttachmentTransferManager.SendResult =
  manager.send(recipientId, fileName, mime, bytes, messageId)
