/*
 * Renders the settings screen from the view model's state flows and sends each edit back through a
 * view model setter. App lock is the exception: it goes straight to the shared AppLockManager. The
 * display name and PIN stay in local Compose state until their buttons are pressed, and the name
 * field resets whenever the stored name changes. The photo files are looked up again on each
 * profileVersion change. Each radio checkbox is driven by which RadioPreference entry matches the
 * set with that radio flipped. The photo viewer and the delete dialog are composed ahead of the
 * column and switched by two boolean flags.
 */
package com.beldarex.mesh.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.retention.RetentionWindow
import com.beldarex.mesh.security.AppLockManager
import com.beldarex.mesh.security.BiometricAuth
import com.beldarex.mesh.transport.RadioPreference
import com.beldarex.mesh.transport.TransportStrategy
import com.beldarex.mesh.ui.components.ProfilePhotoViewer
import com.beldarex.mesh.ui.viewmodel.MeshViewModel
import java.io.File

/**
 * Settings: display name, profile photo, radios and strategy, disappearing messages, app lock,
 * deleting all local data, and the ways to search and diagnostics.
 */
@Composable
fun SettingsScreen(
    viewModel: MeshViewModel,
    onSearchClick: () -> Unit,
    onDiagnosticsClick: () -> Unit,
) {
    val context = LocalContext.current
    val identity by viewModel.localIdentity.collectAsStateWithLifecycle()
    val profileVersion by viewModel.profileVersion.collectAsStateWithLifecycle()
    val radioPreference by viewModel.radioPreference.collectAsStateWithLifecycle()
    val strategy by viewModel.transportStrategy.collectAsStateWithLifecycle()
    val retention by viewModel.retentionWindow.collectAsStateWithLifecycle()
    val lockManager = remember { AppLockManager.get(context) }
    val lock by lockManager.state.collectAsStateWithLifecycle()

    // Keyed on the stored name, so a name saved here or changed elsewhere replaces the field's
    // text and discards any unsaved typing.
    var name by remember(identity.displayName) { mutableStateOf(identity.displayName) }
    // Held only in this composition and emptied right after the lock is configured.
    var pin by remember { mutableStateOf("") }
    var viewingPhoto by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Re-read whenever the picture changes.
    val portrait = remember(profileVersion) { viewModel.localPortraitPath()?.let(::File) }
    val full = remember(profileVersion) { viewModel.localFullPhotoPath()?.let(::File) }
    // GetContent hands back null when the picker closes without a choice; that case is ignored and
    // the picture stays as it is.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::setProfilePicture)
    }

    // Shown above the screen while viewingPhoto is set; dismissing it clears the flag, and
    // rotation is handed to the view model.
    if (viewingPhoto) {
        ProfilePhotoViewer(identity.displayName, portrait, full, onDismiss = { viewingPhoto = false },
            onRotate = viewModel::rotateProfilePicture)
    }
    // Deletion is only reached through this dialog: confirming runs deleteAllLocalData and then
    // closes it, while Cancel or tapping outside just closes it.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete all local data?") },
            text = { Text("Every message and attachment file on this phone is erased. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteAllLocalData(); confirmDelete = false }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }

    // Scroll comes before padding in the chain, so the 16.dp inset belongs to the scrolling
    // content and moves with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Heading("Display name")
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, modifier = Modifier.weight(1f))
            // The name is sent as typed, with no trimming or empty check on this side; pressing
            // Save is the only way an edit reaches the view model.
            Button(onClick = { viewModel.setDisplayName(name) }, modifier = Modifier.padding(start = 8.dp)) { Text("Save") }
        }

        Heading("Profile photo")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { pickPhoto.launch("image/*") }) { Text("Choose photo") }
            // portrait is null when the view model reports no portrait path, so View and Remove
            // appear only once a picture exists.
            if (portrait != null) {
                OutlinedButton(onClick = { viewingPhoto = true }) { Text("View") }
                OutlinedButton(onClick = { viewModel.clearProfilePicture() }) { Text("Remove") }
            }
        }

        Heading("Radios")
        // Only the radios a preference can name; Wi-Fi Aware follows Wi-Fi Direct.
        MeshViewModel.SUPPORTED_TRANSPORTS.filter { it in RadioPreference.BOTH.transports }.forEach { type ->
            val on = type in radioPreference.transports
            // Turning off the last radio matches no preference, so that box can't be cleared.
            val next = RadioPreference.entries.firstOrNull {
                // Picks the preference whose transport set equals the current set with this radio
                // flipped. For example, with two radios on, clearing one looks for the entry that
                // holds only the other; if no entry matches, next stays null.
                it.transports == if (on) radioPreference.transports - type else radioPreference.transports + type
            }
            Row(
                Modifier.fillMaxWidth().toggleable(on, enabled = next != null, role = Role.Checkbox) {
                    next?.let(viewModel::setRadioPreference)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = on, onCheckedChange = null, enabled = next != null)
                // Every type other than BLE is labelled Wi-Fi Direct.
                Text(if (type == TransportType.BLE) "Bluetooth" else "Wi-Fi Direct", Modifier.padding(start = 8.dp))
            }
        }

        Heading("Strategy")
        // One Choice per strategy entry, in enum order; the selected one is the entry equal to the
        // collected strategy.
        TransportStrategy.entries.forEach { s ->
            Choice(s == strategy, s.label, s.description) { viewModel.setTransportStrategy(s) }
        }

        Heading("Disappearing messages")
        // Retention choices pass no description, so Choice draws only the label for them.
        RetentionWindow.entries.forEach { w ->
            Choice(w == retention, w.label) { viewModel.setRetentionWindow(w) }
        }

        Heading("App lock")
        // lock comes from the manager's own state flow, so this section switches between its two
        // forms once that flow emits after configure or disable.
        if (lock.enabled) {
            Text("App lock is on.")
            // Shown only when the device reports biometrics; it does not change whether the lock
            // can be turned on or off.
            if (BiometricAuth.hasBiometrics(context)) Text("Fingerprint or face can unlock it too.", style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { lockManager.disable() }) { Text("Turn off app lock") }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Non-digits are stripped as they are typed, so pasting 12a3 leaves 123 in the
                // field.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit) },
                    label = { Text("PIN (${lockManager.pinStore.minLength}+ digits)") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // configure receives a fresh CharArray of the digits and the field is emptied at
                // once. The button stays disabled until the PIN reaches minLength: with a
                // minLength of 4, 123 is refused and 1234 is accepted.
                Button(
                    onClick = { lockManager.configure(pin.toCharArray()); pin = "" },
                    enabled = pin.length >= lockManager.pinStore.minLength,
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text("Turn on") }
            }
        }

        Heading("More")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onSearchClick) { Text("Search messages") }
            OutlinedButton(onClick = onDiagnosticsClick) { Text("Diagnostics") }
        }
        // Only raises the confirmation flag; nothing is deleted until the dialog's Delete is
        // pressed.
        Button(onClick = { confirmDelete = true }) { Text("Delete all local data") }
    }
}

@Composable
private fun Heading(text: String) {
    // The 8.dp top padding adds to the column's 8.dp spacing, so each heading sits 16.dp below the
    // item before it.
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/** One radio-button row; the whole row is the click target. */
@Composable
private fun Choice(selected: Boolean, label: String, description: String? = null, onClick: () -> Unit) {
    // selectable gives the row the RadioButton role for accessibility, and the RadioButton's null
    // onClick keeps it from taking taps of its own.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(label)
            // The optional description is set in smaller, muted text under the label; only the
            // strategy rows pass one.
            description?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
