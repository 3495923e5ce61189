/*
 * Delegates leaving to the channel manager; the caller gets no result back.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer

/** Leave a channel. */
suspend fun leaveChannel(container: AppContainer, channelId: String) {
    container.channelManager.leave(channelId)
}
