package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer

/**
 * Deletes all local messages, then the attachment files of the rows with attachments,
 * which are read before the deletion.
 */
internal suspend fun deleteAllLocalData(container: AppContainer) {
    val dao = container.database.messageDao()
    // Read first: after deleteAll the rows and their attachment paths are gone.
    val rows = dao.withAttachments()
    dao.deleteAll()
    container.deleteAttachmentFiles(rows)
}
