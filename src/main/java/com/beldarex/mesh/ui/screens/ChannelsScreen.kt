/*
 * Renders the channel screen in Compose: a form to create a channel, the user's own channels,
 * channels discovered nearby, and dialogs for joining a channel and for viewing its members. Data
 * comes from MeshViewModel flows, collected so that collection follows the lifecycle. User actions
 * go back to the view model as calls to create, join, leave, list members and remove a member.
 * Remembered local state decides which dialog shows: a non-null join target or members channel
 * opens the matching dialog, and setting it back to null closes it. The join result comes back
 * through a callback, which either closes the dialog or shows an error.
 */
package com.beldarex.mesh.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.channels.DiscoveredChannel
import com.beldarex.mesh.data.ChannelEntity
import com.beldarex.mesh.data.ChannelMemberEntity
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

/**
 * Lists known channels and channels discovered nearby. Tapping a discovered channel opens a join
 * dialog, which asks for a password only when the channel requires one.
 */
@Composable
fun ChannelsScreen(viewModel: MeshViewModel, onChannelClick: (String) -> Unit) {
    // With no key, remember fetches the flow once and keeps it for as long as the screen stays
    // composed. The safe calls on the next line mean that a null flow shows an empty list rather
    // than failing.
    val channelsFlow = remember { viewModel.channels() }
    val channels = channelsFlow?.collectAsStateWithLifecycle(emptyList())?.value ?: emptyList()
    // The no-argument collectAsStateWithLifecycle works only on a StateFlow, so this list always
    // has a current value and needs no initial one.
    val discovered by viewModel.discoveredChannels.collectAsStateWithLifecycle()

    var newName by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // A non-null value here is the channel being joined, and it opens the join dialog. Tapping a
    // discovered row sets it.
    var joining by remember { mutableStateOf<DiscoveredChannel?>(null) }
    var joinPassword by remember { mutableStateOf("") }
    var joinError by remember { mutableStateOf<String?>(null) }
    // A non-null value opens MembersDialog for that channel. The dialog's Close button and dismiss
    // set it back to null.
    var membersOf by remember { mutableStateOf<ChannelEntity?>(null) }

    // Member-list dialog, shown when a channel's "Members" is tapped.
    membersOf?.let { channel ->
        MembersDialog(viewModel, channel, onClose = { membersOf = null })
    }

    // Join dialog: asks for the password only when the channel requires one.
    joining?.let { target ->
        AlertDialog(
            onDismissRequest = { joining = null; joinPassword = ""; joinError = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.joinChannel(target, joinPassword.ifBlank { null }) { ok ->
                        if (ok) {
                            // On success, as on Cancel or dismiss, the dialog closes and the
                            // password and error are reset, so the next join starts empty.
                            joining = null
                            joinPassword = ""
                            joinError = null
                        } else {
                            // The error stays on screen until the password field changes or the
                            // dialog closes. Only the field's onValueChange clears it.
                            joinError = "That password does not match this channel."
                        }
                    }
                }) { Text("Join") }
            },
            dismissButton = { TextButton(onClick = { joining = null; joinPassword = ""; joinError = null }) { Text("Cancel") } },
            title = { Text("Join \"${target.name}\"") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        if (target.requiresPassword) "This channel is password protected."
                        else "This channel has no password.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The field exists only for protected channels. For an open channel
                    // joinPassword stays empty, so the ifBlank call passes null to joinChannel.
                    if (target.requiresPassword) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = joinPassword,
                            onValueChange = { joinPassword = it; joinError = null },
                            placeholder = { Text("Password") },
                            singleLine = true,
                        )
                    }
                    // Sits under the text field, so the failure message appears right next to the
                    // password it refers to.
                    joinError?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            // The name field has weight 1f, so it takes whatever width is left once the Create
            // button has been measured.
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = { Text("New channel name") },
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.height(0.dp))
                Button(
                    onClick = {
                        val name = newName.trim()
                        if (name.isNotEmpty()) {
                            // The name is trimmed, but the password is not. A name of "  x "
                            // becomes "x", while a password of "  " counts as blank and is passed
                            // as null.
                            viewModel.createChannel(name, newPassword.ifBlank { null })
                            // Both fields are cleared only after a create with a non-empty name.
                            // If the name is blank, the typed password is kept.
                            newName = ""
                            newPassword = ""
                        }
                    },
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text("Create") }
            }
            // Optional password: leave blank for an open room, fill to create an encrypted one.
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                label = { Text("Room password (optional — encrypts the room)") },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
        }

        item { SectionHeader("Your channels") }
        // Rows are placed by index with no key. If the list is reordered, Compose matches row
        // state by position rather than by channel.
        items(channels.size) { index ->
            val channel = channels[index]
            ChannelRow(
                channel = channel,
                onClick = { onChannelClick(channel.channelId) },
                onLeave = { viewModel.leaveChannel(channel.channelId) },
                onMembers = { membersOf = channel },
            )
        }

        // The header and its rows appear only when at least one channel has been discovered. With
        // an empty list, nothing from this section is shown.
        if (discovered.isNotEmpty()) {
            item { SectionHeader("Nearby (discovered over WiFi-Direct)") }
            items(discovered.size) { index ->
                val channel = discovered[index]
                // The subtitle comes from requiresPassword, which is the same flag that decides
                // whether the join dialog asks for a password.
                ListRow(
                    title = channel.name,
                    subtitle = if (channel.requiresPassword) "🔒 encrypted" else "🌐 public",
                    onClick = { joining = channel },
                )
            }
        }
    }
}

@Composable
private fun SectionHeader(text: String) {
    // Uses the muted onSurfaceVariant color so that section titles stand apart from the
    // titleMedium text of the rows.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun ChannelRow(
    channel: ChannelEntity,
    onClick: () -> Unit,
    onLeave: () -> Unit,
    onMembers: () -> Unit,
) {
    // The weight(1f) on ListRow lets the title fill the space left after the Members and Leave
    // buttons, which keep their natural width.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ListRow(
            title = channel.name,
            subtitle = if (channel.isEncrypted) "🔒 encrypted" else "🌐 public",
            onClick = onClick,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onMembers) { Text("Members") }
        TextButton(onClick = onLeave) { Text("Leave") }
    }
    // The divider sits outside the Row, so it spans the full width under the title and both
    // buttons.
    HorizontalDivider()
}

/**
 * The participant list for a channel. The owner can remove a member after confirming;
 * others see the list read-only.
 */
@Composable
internal fun MembersDialog(viewModel: MeshViewModel, channel: ChannelEntity, onClose: () -> Unit) {
    // Keyed on channelId, so a different channel gets a new members flow, while recompositions for
    // the same channel reuse the one already fetched.
    val membersFlow = remember(channel.channelId) { viewModel.channelMembers(channel.channelId) }
    val members = membersFlow?.collectAsStateWithLifecycle(emptyList())?.value ?: emptyList()
    // Looked up once per channel, not on every recomposition.
    val isOwner by remember(channel.channelId) { viewModel.isChannelOwner(channel.channelId) }
        .collectAsStateWithLifecycle()

    // Pending removal awaiting confirmation.
    var confirmRemove by remember { mutableStateOf<ChannelMemberEntity?>(null) }
    // The confirmation holds the chosen member. Remove calls the view model first and then clears
    // the confirmation, and Cancel or dismiss only clears it.
    confirmRemove?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            title = { Text("Remove ${target.displayName ?: target.peerId.take(8)}?") },
            text = { Text("They lose access to this channel. New messages and the room's future rotator will not honour them.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.removeChannelMember(channel.channelId, target.peerId)
                    confirmRemove = null
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = null }) { Text("Cancel") } },
        )
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("Members of \"${channel.name}\"") },
        text = {
            if (members.isEmpty()) {
                // Shown both when the flow is null and when it emits an empty list.
                Text("No members recorded yet. A list arrives when the owner next announces.")
            } else {
                LazyColumn {
                    // Keying by peerId keeps each row's state tied to its member. Compose requires
                    // keys to be unique, so each peerId may appear only once.
                    items(members, key = { it.peerId }) { m ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // ListRow always makes itself clickable, and this empty handler means
                            // tapping a member row does nothing. A missing displayName falls back
                            // to the first eight characters of peerId, or to the whole id if it is
                            // shorter.
                            ListRow(
                                title = m.displayName ?: m.peerId.take(8),
                                subtitle = if (m.isOwner) "owner" else "member",
                                onClick = {},
                                modifier = Modifier.weight(1f),
                            )
                            // Only an owner sees Remove, and never on an owner's row. Any role
                            // other than OWNER is shown as "member".
                            if (isOwner && !m.isOwner) {
                                // The tap only records the member. Removal happens later, from the
                                // confirmation dialog.
                                TextButton(onClick = { confirmRemove = m }) { Text("Remove") }
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
        },
    )
}

@Composable
private fun ListRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier, such as weight, is applied first. Clickable comes before padding, so
    // the padded area responds to taps too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
    }
}
