package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.routing.MessageRouter

/** Asks the router to delete the message for everyone and passes its result to [onResult]. */
internal suspend fun deleteMessageForEveryone(router: MessageRouter, messageId: String, onResult: (Boolean) -> Unit) =
    onResult(router.deleteForEveryone(messageId))
