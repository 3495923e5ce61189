/*
 * Passes the channel and peer ids unchanged to the channel manager; no result is returned.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer

/**
 * Remove [peerId] from a channel.
 */
suspend fun removeChannelMember(container: AppContainer, channelId: String, peerId: String) {
    container.channelManager.removeMember(channelId, peerId)
}
