/*
 * Deletes the stored conversation between the local identity and one peer, then removes those
 * messages' attachment files.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer

internal suspend fun clearConversation(
    container: AppContainer,
    viewModel: MeshViewModel,
    peerId: String,
) {
    val dao = container.database.messageDao()
    // The same local peer id is read again for the delete.
    val rows = dao.conversation(viewModel.localIdentity.value.peerId, peerId)
    dao.deleteConversation(viewModel.localIdentity.value.peerId, peerId)
    container.deleteAttachmentFiles(rows)
}
