package com.beldarex.mesh.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

/**
 * One channel's chat: its messages with sender names, replies, reactions and delete; the member
 * list (where the owner can remove members); clearing the channel here and leaving it.
 */
@Composable
fun ChannelChatScreen(viewModel: MeshViewModel, channelId: String, onBack: () -> Unit) {
    val myId = viewModel.localIdentity.value.peerId
    // Remembered per channel so recomposition keeps one flow each. A null flow shows as empty.
    val channelsFlow = remember { viewModel.channels() }
    val channel = channelsFlow?.collectAsStateWithLifecycle(emptyList())?.value?.firstOrNull { it.channelId == channelId }
    val messagesFlow = remember(channelId) { viewModel.channelMessages(channelId) }
    val messages = messagesFlow?.collectAsStateWithLifecycle(emptyList())?.value ?: emptyList()
    val membersFlow = remember(channelId) { viewModel.channelMembers(channelId) }
    val members = membersFlow?.collectAsStateWithLifecycle(emptyList())?.value ?: emptyList()

    var text by remember { mutableStateOf("") }
    var replyingTo by remember { mutableStateOf<MessageEntity?>(null) }
    var membersOpen by remember { mutableStateOf(false) }
    var channelSeen by remember { mutableStateOf(false) }

    // Once its row has shown, the row's going (left, or this phone removed by the owner) closes the screen.
    LaunchedEffect(channel != null) {
        if (channel != null) channelSeen = true else if (channelSeen) onBack()
    }

    // Keyed on the list too, so messages that arrive while the channel is open count as seen.
    LaunchedEffect(channelId, messages.size) {
        viewModel.markInboxOpened(viewModel.conversationKey(null, channelId))
    }

    if (membersOpen && channel != null) {
        MembersDialog(viewModel, channel, onClose = { membersOpen = false })
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(channel?.name ?: channelId.take(8), style = MaterialTheme.typography.titleMedium)
                Text(
                    if (channel?.isEncrypted == true) "🔒 encrypted" else "🌐 public",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            TextButton(onClick = { membersOpen = true }) { Text("Members") }
            ClearButton("every message in this channel") { viewModel.clearChannel(channelId) }
            TextButton(onClick = { viewModel.leaveChannel(channelId); onBack() }) { Text("Leave") }
        }
        HorizontalDivider()

        MessageList(messages, Modifier.weight(1f)) { msg ->
            val mine = msg.senderId == myId
            // Others' messages carry the sender's name from the member list, or a short id.
            val sender = if (mine) null else members.firstOrNull { it.peerId == msg.senderId }?.displayName ?: msg.senderId.take(8)
            val actions = listOf(
                "Reply" to { replyingTo = msg },
                "Delete" to { viewModel.deleteMessage(msg.id) },
            )
            MessageBubble(msg, mine, sender, actions) { emoji ->
                viewModel.sendReaction(msg.id, emoji, null, channelId)
            }
        }

        Composer(
            text = text,
            onText = { text = it },
            replyingTo = replyingTo,
            onCancelReply = { replyingTo = null },
            onSend = {
                viewModel.sendToChannel(channelId, text.trim(), replyingTo?.id, replyingTo?.let(::previewOf))
                text = ""
                replyingTo = null
            },
        )
    }
}
