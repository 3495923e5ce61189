package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer

/** Deletes the message with [messageId] by id and, if it existed, its attachment files. */
internal suspend fun deleteMessage(container: AppContainer, messageId: String) {
    val dao = container.database.messageDao()
    // Fetched before deleting so its attachment files can still be removed.
    val row = dao.find(messageId)
    dao.deleteById(messageId)
    if (row != null) container.deleteAttachmentFiles(listOf(row))
}
