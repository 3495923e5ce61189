package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.channels.DiscoveredChannel
import com.beldarex.mesh.di.AppContainer

/** Join a discovered channel with the given password. */
suspend fun joinChannel(
    onResult: (Boolean) -> Unit,
    container: AppContainer,
    channel: DiscoveredChannel,
    password: String,
) {
    // onResult fires once with join's outcome; if join throws, it never fires.
    onResult(container.channelManager.join(channel, password))
}
