package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer

/** Creates a channel with the trimmed name; a null or blank password is passed as null. */
internal suspend fun createChannel(container: AppContainer, name: String, password: String?) =
    container.channelManager.create(name.trim(), if (password.isNullOrBlank()) null else password)
