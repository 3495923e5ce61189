package com.beldarex.mesh.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.attachments.AttachmentKinds
import com.beldarex.mesh.data.AttachmentState
import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.model.MessageStatus
import com.beldarex.mesh.signals.Reactions
import com.beldarex.mesh.ui.MessageTime
import com.beldarex.mesh.ui.components.PersonActions
import com.beldarex.mesh.ui.components.ProfilePhotoViewer
import com.beldarex.mesh.ui.viewmodel.MeshViewModel
import java.io.File

/** The emoji offered in a message's menu. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢")

/**
 * The private chat with one contact: messages with day separators, ticks, replies, reactions and
 * attachments; a composer that is locked until the two are connected; file and voice-note sending;
 * and a call button. Opening it marks the conversation read.
 */
@Composable
fun ChatScreen(viewModel: MeshViewModel, peerId: String) {
    val context = LocalContext.current
    val myId = viewModel.localIdentity.value.peerId
    // Remembered per peer so recomposition keeps one flow. A null flow (mesh down) shows nothing.
    val messagesFlow = remember(peerId) { viewModel.conversation(peerId) }
    val messages = messagesFlow?.collectAsStateWithLifecycle(emptyList())?.value ?: emptyList()
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    val contact = contacts.firstOrNull { it.peerId == peerId }
    val name = contact?.displayName ?: peerId.take(8)
    val status by remember(peerId) { viewModel.contactStatus(peerId) }.collectAsStateWithLifecycle()
    val typing by viewModel.typingPeers.collectAsStateWithLifecycle()
    // Asked again whenever the contact's status changes, e.g. when an invite is accepted.
    val canChat = remember(peerId, status) { viewModel.canChatWith(peerId) }

    var text by remember { mutableStateOf("") }
    var replyingTo by remember { mutableStateOf<MessageEntity?>(null) }
    var photoOpen by remember { mutableStateOf(false) }
    // The voice note being recorded and its recorder, both null while not recording.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var recording by remember { mutableStateOf<File?>(null) }

    // Runs on open and again as messages arrive, so what shows while the chat is open is read.
    LaunchedEffect(peerId, messages.size) {
        viewModel.markConversationRead(peerId)
        viewModel.markInboxOpened(viewModel.conversationKey(peerId, null))
    }

    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.sendAttachment(peerId, it) }
    }
    // MediaRecorder(Context) needs API 31; the app runs from 26.
    @Suppress("DEPRECATION")
    fun startRecording() {
        val file = File.createTempFile("voice-", ".m4a", context.cacheDir)
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        recording = file
    }
    // A recording left unfinished when the chat closes lets the microphone go.
    DisposableEffect(Unit) { onDispose { recorder?.release() } }
    val askMicrophone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }
    val onVoice = {
        val active = recorder
        val file = recording
        if (active != null && file != null) {
            active.stop()
            active.release()
            recorder = null
            recording = null
            viewModel.sendVoiceNote(peerId, file)
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startRecording()
        } else {
            askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    if (photoOpen) {
        ProfilePhotoViewer(name, contact?.avatarPath?.let(::File), null, onDismiss = { photoOpen = false })
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f).clickable { photoOpen = true }) {
                Text(name, style = MaterialTheme.typography.titleMedium)
                if (peerId in typing) Text("typing…", style = MaterialTheme.typography.labelSmall)
            }
            // A call needs a fast link; without one the Wi-Fi Direct fallback is switched on.
            IconButton(onClick = {
                if (viewModel.canCallPeer(peerId)) viewModel.startCall(peerId) else viewModel.enableWifiDirect()
            }) { Icon(Icons.Filled.Call, contentDescription = "Call $name") }
            ClearButton("every message with $name") { viewModel.clearConversation(peerId) }
            status?.let { PersonActions(viewModel, peerId, name, it, canAttachMessages = true) }
        }
        HorizontalDivider()

        MessageList(messages.asReversed(), Modifier.weight(1f)) { msg ->
            val mine = msg.senderId == myId
            val actions = buildList {
                add("Reply" to { replyingTo = msg })
                if (msg.attachmentState == AttachmentState.TRANSFERRING.stored) {
                    add("Cancel transfer" to { viewModel.cancelAttachment(msg.id) })
                }
                msg.attachmentPath?.takeIf { msg.attachmentState == AttachmentState.COMPLETE.stored }?.let { path ->
                    add("Open" to { MeshViewModel.openAttachment(context, path, msg.attachmentMime) })
                }
                add("Delete for me" to { viewModel.deleteMessage(msg.id) })
                if (mine) add("Delete for everyone" to { viewModel.deleteMessageForEveryone(msg.id) })
            }
            MessageBubble(msg, mine, sender = null, actions) { emoji ->
                viewModel.sendReaction(msg.id, emoji, peerId, null)
            }
        }

        if (canChat) {
            Composer(
                text = text,
                onText = { text = it; viewModel.notifyTyping(peerId) },
                replyingTo = replyingTo,
                onCancelReply = { replyingTo = null },
                onSend = {
                    viewModel.sendPrivate(peerId, text.trim(), replyingTo?.id, replyingTo?.let(::previewOf))
                    text = ""
                    replyingTo = null
                },
            ) {
                TextButton(onClick = { pickFile.launch("*/*") }) { Text("Attach") }
                TextButton(onClick = onVoice) { Text(if (recorder != null) "Stop & send" else "Voice") }
            }
        } else {
            Text(
                "This chat is locked until you and $name are connected.",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Messages given newest first, drawn from the bottom up, with a day label above the first
 * message of each calendar day. A new message is brought into view when the one before it was in
 * view, so the list stays at the newest.
 */
@Composable
internal fun MessageList(
    newestFirst: List<MessageEntity>,
    modifier: Modifier,
    bubble: @Composable (MessageEntity) -> Unit,
) {
    val state = rememberLazyListState()
    var shownNewestId by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(newestFirst.firstOrNull()?.id) {
        val newestWasShown = state.layoutInfo.visibleItemsInfo.any { it.key == shownNewestId }
        if (shownNewestId == null || newestWasShown) state.scrollToItem(0)
        shownNewestId = newestFirst.firstOrNull()?.id
    }
    LazyColumn(modifier = modifier.fillMaxWidth(), state = state, reverseLayout = true) {
        items(newestFirst.size, key = { newestFirst[it].id }) { index ->
            val msg = newestFirst[index]
            val older = newestFirst.getOrNull(index + 1)
            Column {
                if (older == null || !MessageTime.isSameDay(older.timestamp, msg.timestamp)) {
                    Text(
                        MessageTime.dayLabel(msg.timestamp),
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                bubble(msg)
            }
        }
    }
}

/**
 * One message: who sent it ([sender], for channels), the message it replies to, its text or
 * attachment with transfer progress, reactions, time and, on [mine], the delivery ticks. Tapping
 * it opens a menu of reactions and [actions].
 */
@Composable
internal fun MessageBubble(
    msg: MessageEntity,
    mine: Boolean,
    sender: String?,
    actions: List<Pair<String, () -> Unit>>,
    onReact: (String) -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Column(
            modifier = Modifier
                .bubbleEntry(fromEnd = mine)
                .widthIn(max = 300.dp)
                .background(
                    if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(12.dp),
                )
                .clickable { menuOpen = true }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            sender?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary) }
            msg.replyPreview?.let {
                Text("↪ $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (msg.messageType != "TEXT") AttachmentLine(msg)
            if (msg.body.isNotBlank()) Text(msg.body)
            val tally = Reactions.Set.decode(msg.reactions).tally()
            if (tally.isNotEmpty()) {
                Text(tally.entries.joinToString("  ") { (emoji, count) -> if (count > 1) "$emoji $count" else emoji })
            }
            Row(modifier = Modifier.align(Alignment.End)) {
                Text(MessageTime.timeOfDay(msg.timestamp), style = MaterialTheme.typography.labelSmall)
                if (mine) {
                    Text(
                        " " + ticks(msg.status),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.semantics { contentDescription = msg.status },
                    )
                }
            }
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            Row {
                QUICK_REACTIONS.forEach { emoji ->
                    TextButton(onClick = { menuOpen = false; onReact(emoji) }) { Text(emoji) }
                }
            }
            actions.forEach { (label, action) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
            }
        }
    }
}

/** The attachment's kind and name, a voice note's length, and the transfer's progress or end. */
@Composable
private fun AttachmentLine(msg: MessageEntity) {
    val kind = AttachmentKinds.of(msg.attachmentMime, msg.attachmentName)
    Text("${kind.icon} ${AttachmentKinds.describe(kind, msg.attachmentName)}", style = MaterialTheme.typography.labelMedium)
    msg.attachmentName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    msg.durationMs?.let { Text("${it / 1000} s", style = MaterialTheme.typography.bodySmall) }
    when (msg.attachmentState) {
        AttachmentState.TRANSFERRING.stored -> {
            LinearProgressIndicator(progress = { msg.transferProgress / 100f }, modifier = Modifier.padding(vertical = 4.dp))
            Text("${msg.transferProgress}%", style = MaterialTheme.typography.labelSmall)
        }
        AttachmentState.FAILED.stored, AttachmentState.CANCELLED.stored ->
            Text(msg.attachmentState, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        else -> {}
    }
}

/** The text field with its send button, the message being replied to above it, and [extra] buttons before it. */
@Composable
internal fun Composer(
    text: String,
    onText: (String) -> Unit,
    replyingTo: MessageEntity?,
    onCancelReply: () -> Unit,
    onSend: () -> Unit,
    extra: @Composable RowScope.() -> Unit = {},
) {
    HorizontalDivider()
    replyingTo?.let {
        Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Replying to: ${previewOf(it)}", modifier = Modifier.weight(1f), maxLines = 1)
            TextButton(onClick = onCancelReply) { Text("Cancel") }
        }
    }
    Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        extra()
        OutlinedTextField(
            value = text,
            onValueChange = onText,
            placeholder = { Text("Message") },
            modifier = Modifier.weight(1f),
        )
        // Blank text is not sent.
        IconButton(onClick = onSend, enabled = text.isNotBlank()) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
        }
    }
}

/** "Clear", which deletes [what] from this phone once confirmed. */
@Composable
internal fun ClearButton(what: String, onClear: () -> Unit) {
    var confirm by remember { mutableStateOf(false) }
    TextButton(onClick = { confirm = true }) { Text("Clear") }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            text = { Text("Delete $what from this phone?") },
            confirmButton = { TextButton(onClick = { onClear(); confirm = false }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
        )
    }
}

/** What a reply shows of the message it answers: its text, or for an attachment its name. */
internal fun previewOf(msg: MessageEntity): String =
    msg.body.ifBlank { msg.attachmentName ?: "Attachment" }.take(80)

/** The ticks for an outgoing message's stored status word. */
private fun ticks(status: String): String = when (MessageStatus.entries.firstOrNull { it.stored == status }) {
    MessageStatus.PENDING -> "🕓"
    MessageStatus.SENT -> "✓"
    MessageStatus.DELIVERED -> "✓✓"
    MessageStatus.READ -> "✓✓ Seen"
    MessageStatus.FAILED -> "⚠"
    null -> ""
}
