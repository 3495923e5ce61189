/*
 * Shows the safety number the view model computes for one peer in a full-screen dialog, and lets
 * the user set or clear that contact's verified flag. The number is computed once per peerId, but
 * the verified state is read from the contacts flow. So the status line and button change only
 * after the view model's update comes back through that flow.
 */
package com.beldarex.mesh.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

/**
 * Full-screen safety-number check for one contact: both people read the number aloud, and if
 * it matches on both phones, mark the contact verified.
 */
@Composable
fun VerifyContactScreen(viewModel: MeshViewModel, peerId: String, name: String, onBack: () -> Unit) {
    // Keyed on peerId, so the number is computed again only when another peer is shown, not on
    // every recomposition.
    val safetyNumber = remember(peerId) { viewModel.safetyNumberFor(peerId) }
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    // Comparing with true makes a peer absent from contacts count as not verified instead of
    // failing.
    val verified = contacts.firstOrNull { it.peerId == peerId }?.verified == true

    // usePlatformDefaultWidth = false lets the Surface fill the whole screen; a back press or
    // outside tap calls onBack.
    Dialog(onDismissRequest = onBack, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Verify $name", style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Compare this number with the one on $name's phone, in person or on a call. If they match, no one is in between.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(24.dp))
                // Monospace gives every character the same width, so the number lines up evenly
                // for reading aloud.
                Text(safetyNumber, style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(24.dp))
                Text(
                    if (verified) "✓ Verified" else "Not verified",
                    color = if (verified) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))
                // Exactly one action shows at a time: clearing when verified, marking when not.
                if (verified) {
                    OutlinedButton(onClick = { viewModel.setContactVerified(peerId, false) }) { Text("Clear verification") }
                } else {
                    Button(onClick = { viewModel.setContactVerified(peerId, true) }) { Text("Numbers match: mark verified") }
                }
                TextButton(onClick = onBack) { Text("Back") }
            }
        }
    }
}
