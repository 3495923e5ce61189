/*
 * Forwards the read marking for one peer to the chat signals object unchanged.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.signals.ChatSignals

/** Mark a conversation read. */
suspend fun markConversationRead(signals: ChatSignals, peerId: String) {
    signals.markConversationRead(peerId)
}
