/*
 * Publishes the channel manager's ownership answer into a caller-owned state flow instead of
 * returning it.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow

/** Whether we own [channelId]. */
suspend fun isChannelOwner(result: MutableStateFlow<Boolean>, container: AppContainer, channelId: String) {
    result.value = container.channelManager.isOwner(channelId)
}
