/*
 * Receives notification action broadcasts and either sends a quick reply or marks a direct
 * conversation as opened and read, then cancels that conversation's notification. Each path reads
 * the sender extra and an optional channel extra. It returns early when no app container is held,
 * the sender extra is missing, or, for replies, the typed text trims to empty. Sending and
 * read-signalling run on a new background coroutine scope, so the notification is cancelled
 * without waiting for that work to finish.
 */
package com.beldarex.mesh.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.di.MeshServiceHolder
import com.beldarex.mesh.routing.MessageRouter
import com.beldarex.mesh.ui.ConversationSummaries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles the notification's quick-reply and mark-as-read actions via the shared
 * [AppContainer], then clears the notification.
 */
class MessageReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a held container there is no router or preference store to act on, so the
        // broadcast is dropped silently.
        val container = MeshServiceHolder.appContainer ?: return
        when (intent.action) {
            ACTION_REPLY -> handleReply(container.messageRouter, context, intent)
            ACTION_MARK_READ -> handleMarkRead(container, context, intent)
        }
    }

    private fun handleReply(router: MessageRouter, context: Context, intent: Intent) {
        val results = RemoteInput.getResultsFromIntent(intent)
        val replyText = results?.getCharSequence(EXTRA_REPLY_TEXT)?.toString()?.trim()
        if (replyText.isNullOrEmpty()) return

        val senderId = intent.getStringExtra(EXTRA_SENDER_ID) ?: return
        // A blank channel extra counts as absent, so the reply then goes directly to the sender.
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)?.takeIf { it.isNotBlank() }

        // This scope belongs to no lifecycle and is never cancelled; onReceive returns before the
        // send completes, and a failure is only logged.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope.launch {
            runCatching {
                // Channel replies go to the channel; otherwise reply directly to the sender
                if (channelId != null) router.sendMessage(null, channelId, replyText) else router.sendMessage(senderId, null, replyText)
            }.onFailure { Log.w(TAG, "quick reply failed", it) }
        }

        MeshNotifications.cancelForConversation(context, senderId, channelId)
    }

    private fun handleMarkRead(container: AppContainer, context: Context, intent: Intent) {
        val senderId = intent.getStringExtra(EXTRA_SENDER_ID) ?: return
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)?.takeIf { it.isNotBlank() }
        // Only direct conversations are marked opened and read; for a channel, only the
        // notification is cancelled.
        if (channelId == null) {
            // The Chats tab counts unread from the conversation's opened time.
            container.inboxPreferences.markOpened(ConversationSummaries.keyFor(senderId, null, container.identity.value.peerId, null))
            CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
                runCatching { container.chatSignals.markConversationRead(senderId) }
            }
        }
        MeshNotifications.cancelForConversation(context, senderId, channelId)
    }

    companion object {
        const val ACTION_REPLY = "com.beldarex.mesh.REPLY"
        const val ACTION_MARK_READ = "com.beldarex.mesh.MARK_READ"
        const val EXTRA_SENDER_ID = "com.beldarex.mesh.SENDER_ID"
        const val EXTRA_CHANNEL_ID = "com.beldarex.mesh.CHANNEL_ID"
        const val EXTRA_REPLY_TEXT = "com.beldarex.mesh.REPLY_TEXT"
        private const val TAG = "MessageReplyReceiver"
    }
}
