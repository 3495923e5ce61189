/*
 * Deletes a channel's messages, then removes their attachment files.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer

internal suspend fun clearChannel(container: AppContainer, channelId: String) {
    val dao = container.database.messageDao()
    // Read before deletion, because afterwards the rows naming the attachment files are gone.
    val rows = dao.channelMessages(channelId)
    dao.deleteChannel(channelId)
    container.deleteAttachmentFiles(rows)
}
