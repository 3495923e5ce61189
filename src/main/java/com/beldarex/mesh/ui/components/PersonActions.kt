/*
 * Shows a three-dot overflow menu for one contact, with actions to disconnect, verify the safety
 * number, mute notifications, block or unblock, and report the user. Menu items only change local
 * state: they close the menu and either act at once or set `pending`, and the `when` at the end
 * draws the dialog that `pending` names. A confirmed dialog then calls the view model. While
 * verification is open, the whole composable is replaced by `VerifyContactScreen`. `ReportDialog`
 * gathers a reason, details and two flags and passes them up, and a toast then reports whether the
 * report went out right away.
 */
package com.beldarex.mesh.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.beldarex.mesh.model.ContactStatus
import com.beldarex.mesh.moderation.AbuseReport
import com.beldarex.mesh.moderation.ReportReason
import com.beldarex.mesh.service.MutePreferences
import com.beldarex.mesh.ui.screens.VerifyContactScreen
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

/**
 * The overflow menu behind the three-dot button.
 *
 * [canAttachMessages] controls whether "Report user" offers to include the last
 * messages of this chat.
 */
@Composable
fun PersonActions(
    viewModel: MeshViewModel,
    peerId: String,
    name: String,
    status: ContactStatus,
    canAttachMessages: Boolean = false
) {
    // Read once per composition and used both to open `MutePreferences` and to show the toast
    // after a report.
    val context = LocalContext.current
    var menuOpen by remember { mutableStateOf(false) }
    // Null means no dialog is showing. Each menu item sets `menuOpen` to false before setting
    // this, so the menu closes and the dialog appears in the same recomposition.
    var pending by remember { mutableStateOf<PendingAction?>(null) }
    val isBlocked = status == ContactStatus.BLOCKED

    val muteStore = remember { MutePreferences.get(context) }
    // The store is keyed by a prefixed id, so a peerId of "abc" is stored as "chat:abc".
    val mutePeerKey = "chat:$peerId"
    // Seeded from the store only on first composition. The mute item then flips this copy and
    // writes it back, so the menu label changes without reading the store again.
    var isMuted by remember { mutableStateOf(muteStore.isMuted(mutePeerKey)) }

    var verifyOpen by remember { mutableStateOf(false) }
    // The early return skips the button, the menu and any pending dialog. That leaves the verify
    // screen as the only thing drawn until its `onBack` clears the flag.
    if (verifyOpen) {
        VerifyContactScreen(viewModel, peerId, name, onBack = { verifyOpen = false })
        return
    }

    IconButton(onClick = { menuOpen = true }) {
        Icon(Icons.Filled.MoreVert, contentDescription = "More options for $name")
    }

    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
        // Disconnect is offered for accepted contacts and outgoing invites.
        if (status == ContactStatus.ACCEPTED || status == ContactStatus.PENDING_OUTGOING) {
            DropdownMenuItem(
                text = { Text("Disconnect and lock chat") },
                onClick = {
                    menuOpen = false
                    pending = PendingAction.UNFRIEND
                }
            )
        }
        DropdownMenuItem(
            text = { Text("Verify safety number") },
            onClick = { menuOpen = false; verifyOpen = true }
        )
        // `isMuted` is flipped before `setMuted` runs, so the store receives the new value. The
        // toggle has no confirmation step.
        DropdownMenuItem(
            text = { Text(if (isMuted) "Unmute notifications" else "Mute notifications") },
            onClick = {
                menuOpen = false
                isMuted = !isMuted
                muteStore.setMuted(mutePeerKey, isMuted)
            }
        )
        // Unblocking happens at once, while blocking below has to go through a confirmation dialog
        // first.
        if (isBlocked) {
            DropdownMenuItem(
                text = { Text("Unblock") },
                onClick = { menuOpen = false; viewModel.unblockContact(peerId) }
            )
        } else {
            DropdownMenuItem(
                text = { Text("Block") },
                onClick = { menuOpen = false; pending = PendingAction.BLOCK }
            )
        }
        // Report is offered for every status, including contacts that are already blocked.
        DropdownMenuItem(
            text = { Text("Report user") },
            onClick = { menuOpen = false; pending = PendingAction.REPORT }
        )
    }

    // Each branch clears `pending` on cancel or outside tap, which removes the dialog on the next
    // recomposition.
    when (pending) {
        PendingAction.UNFRIEND -> ConfirmDialog(
            title = "Disconnect from $name?",
            text = "Your chat locks on both phones. Either of you can send a new invite later. Messages stay on this phone until you clear them.",
            confirm = "Disconnect",
            onConfirm = { viewModel.unfriendContact(peerId) },
            onDismiss = { pending = null }
        )
        PendingAction.BLOCK -> ConfirmDialog(
            title = "Block $name?",
            text = "You will no longer receive their messages, invites or calls, and they are not told. Your phone still passes along their encrypted mesh traffic for other people, as every phone in the mesh does.",
            confirm = "Block",
            onConfirm = { viewModel.blockContact(peerId, name) },
            onDismiss = { pending = null }
        )
        // `ReportDialog`'s send button does not call `onDismiss`, so the `onSubmit` lambda clears
        // `pending` itself before handing the report to the view model.
        PendingAction.REPORT -> ReportDialog(
            name = name,
            canAttachMessages = canAttachMessages,
            alreadyBlocked = isBlocked,
            onDismiss = { pending = null },
            onSubmit = { reason, details, includeMessages, alsoBlock ->
                pending = null
                viewModel.reportUser(
                    peerId = peerId,
                    name = name,
                    reason = reason,
                    details = details,
                    includeMessages = includeMessages,
                    alsoBlock = alsoBlock
                ) { sentNow ->
                    val message = if (sentNow) {
                        "Report sent to the admin."
                    } else {
                        "Report saved. It will be sent to the admin when this phone has internet."
                    }
                    // The view model's callback flag picks the text. True means the report was
                    // sent now, and false means it was saved to send once the phone has internet.
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }
            }
        )
        null -> {}
    }
}

/** The action waiting on its dialog. */
private enum class PendingAction { UNFRIEND, BLOCK, REPORT }

@Composable
private fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The confirm button runs `onConfirm` and then `onDismiss`, so the caller's action runs before
    // its dialog state is reset. Cancel and outside taps call only `onDismiss`.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun ReportDialog(
    name: String,
    canAttachMessages: Boolean,
    alreadyBlocked: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (reason: ReportReason, details: String, includeMessages: Boolean, alsoBlock: Boolean) -> Unit
) {
    // These fields use `rememberSaveable`, so a half-filled report survives a configuration
    // change. `reason` starts as null, which keeps "Send report" disabled until a radio row is
    // picked.
    var reason by rememberSaveable { mutableStateOf<ReportReason?>(null) }
    var details by rememberSaveable { mutableStateOf("") }
    // Defaults to checked only when attaching is allowed. When it is not, the checkbox is hidden
    // and false is submitted.
    var includeMessages by rememberSaveable { mutableStateOf(canAttachMessages) }
    // Defaults to checked unless the contact is already blocked. In that case the row is hidden
    // and false is submitted, so the contact is not blocked a second time.
    var alsoBlock by rememberSaveable { mutableStateOf(!alreadyBlocked) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = reason != null,
                onClick = {
                    val chosen = reason ?: return@TextButton
                    onSubmit(chosen, details, includeMessages, alsoBlock)
                }
            ) { Text("Send report") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Report $name") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("What is happening?", style = MaterialTheme.typography.titleSmall)
                // Each `ReportReason` entry gets one row, in declaration order. The whole row is
                // selectable with the radio-button role.
                ReportReason.entries.forEach { option ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = reason == option,
                                onClick = { reason = option },
                                role = Role.RadioButton
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // `onClick` is null so that only the enclosing row handles the tap. This
                        // keeps one click target and one accessibility node per option.
                        RadioButton(selected = reason == option, onClick = null)
                        Text(option.label, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                // `onValueChange` cuts input to `AbuseReport.MAX_DETAILS` characters, so a paste
                // longer than that keeps only its leading part.
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it.take(AbuseReport.MAX_DETAILS) },
                    label = { Text("More detail (optional)") },
                    supportingText = { Text("${details.length}/1000") },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    maxLines = 5,
                    minLines = 2
                )
                if (canAttachMessages) {
                    CheckRow(includeMessages, { includeMessages = it }, "Include the last 20 messages of this chat")
                    Text(
                        "Chats are end-to-end encrypted, so the admin only sees messages you include.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (!alreadyBlocked) {
                    CheckRow(alsoBlock, { alsoBlock = it }, "Also block $name")
                }
            }
        }
    )
}

/**
 * Makes the whole row one toggle with the checkbox role. The inner `Checkbox` gets no handler, so
 * a tap anywhere on the row calls `onChange` exactly once with the flipped value.
 */
@Composable
private fun CheckRow(checked: Boolean, onChange: (Boolean) -> Unit, label: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onChange, role = Role.Checkbox),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}
