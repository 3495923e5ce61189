package com.beldarex.mesh.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.data.ContactEntity
import com.beldarex.mesh.model.ContactStatus
import com.beldarex.mesh.resilience.SignalBars
import com.beldarex.mesh.ui.SectionPreferences
import com.beldarex.mesh.ui.components.PersonActions
import com.beldarex.mesh.ui.components.ProfilePhotoViewer
import com.beldarex.mesh.ui.viewmodel.MeshViewModel
import com.beldarex.mesh.ui.viewmodel.WifiScanUiState
import java.io.File

/**
 * People and devices: incoming requests, contacts, blocked contacts, nearby mesh peers and
 * devices on the local network. Each section collapses, remembered by [SectionPreferences].
 */
@Composable
fun PeersScreen(viewModel: MeshViewModel, onPeerSelected: (peerId: String) -> Unit) {
    val context = LocalContext.current
    val sections = remember { SectionPreferences.get(context) }
    val collapsed by sections.collapsed.collectAsStateWithLifecycle()
    val requests by viewModel.incomingRequests.collectAsStateWithLifecycle()
    val contacts by viewModel.acceptedContacts.collectAsStateWithLifecycle()
    val blocked by viewModel.blockedContacts.collectAsStateWithLifecycle()
    val linked by viewModel.linkedPeers.collectAsStateWithLifecycle()
    val peers by viewModel.peers.collectAsStateWithLifecycle()
    val bleSignal by viewModel.bleSignal.collectAsStateWithLifecycle()
    val verifying by viewModel.verifyingPeer.collectAsStateWithLifecycle()
    val feedback by viewModel.connectFeedback.collectAsStateWithLifecycle()
    val scan by viewModel.scanStatus.collectAsStateWithLifecycle()
    val lanServices by viewModel.lanServices.collectAsStateWithLifecycle()
    val lanScanning by viewModel.isLanScanning.collectAsStateWithLifecycle()
    val wifiScan by viewModel.wifiScanState.collectAsStateWithLifecycle()
    // While non-null, that contact's photo is open in the viewer.
    var photoOf by remember { mutableStateOf<ContactEntity?>(null) }

    photoOf?.let { c ->
        ProfilePhotoViewer(c.displayName, c.avatarPath?.let(::File), null, onDismiss = { photoOf = null })
    }

    // Accepted and blocked people are listed in their own sections, not again as nearby peers.
    val known = (contacts + blocked).map { it.peerId }.toSet()
    val nearby = peers.values.filter { it.peerId !in known }
    val section: LazyListScope.(String, String, LazyListScope.() -> Unit) -> Unit = { id, title, content ->
        item {
            Text(
                (if (id in collapsed) "▸ " else "▾ ") + title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.fillMaxWidth().clickable { sections.toggle(id) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        if (id !in collapsed) content()
    }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        if (requests.isNotEmpty()) section("requests", "Requests") {
            items(requests) { r ->
                PersonRow(r.displayName, "wants to chat") {
                    // Accepting opens the new chat at once.
                    TextButton(onClick = { viewModel.acceptContact(r.peerId); onPeerSelected(r.peerId) }) { Text("Accept") }
                    TextButton(onClick = { viewModel.declineContact(r.peerId) }) { Text("Decline") }
                }
            }
        }

        section("contacts", "Contacts") {
            items(contacts) { c ->
                val online = c.peerId in linked
                PersonRow(
                    c.displayName,
                    if (online) "● online" else "○ offline",
                    subtitleColor = if (online) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = { onPeerSelected(c.peerId) },
                ) {
                    if (c.avatarPath != null) TextButton(onClick = { photoOf = c }) { Text("Photo") }
                    PersonActions(viewModel, c.peerId, c.displayName, ContactStatus.ACCEPTED, canAttachMessages = false)
                }
            }
        }

        if (blocked.isNotEmpty()) section("blocked", "Blocked") {
            items(blocked) { b ->
                PersonRow(b.displayName, "blocked") {
                    TextButton(onClick = { viewModel.unblockContact(b.peerId) }) { Text("Unblock") }
                }
            }
        }

        section("nearby", "Nearby on the mesh") {
            item {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = { viewModel.scanForDevices() }, enabled = !scan.isScanning) { Text("Scan") }
                    val status = when {
                        scan.isScanning -> "Scanning… ${scan.foundThisScan} found"
                        scan.lastScanFinishedAt > 0 -> "Last scan found ${scan.foundThisScan}"
                        else -> ""
                    }
                    Text(status, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 12.dp))
                }
                feedback?.let {
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.clearConnectFeedback() }) { Text("OK") }
                    }
                }
            }
            items(nearby) { p ->
                val name = p.displayName.ifBlank { p.peerId.take(8) }
                PersonRow(name, "${SignalBars.glyph(bleSignal[p.peerId])} · ${p.transports().joinToString { it.name }}") {
                    TextButton(onClick = { viewModel.connectToPeer(p.peerId, p.displayName) }, enabled = verifying != p.peerId) {
                        Text(if (verifying == p.peerId) "Connecting…" else "Connect")
                    }
                    TextButton(onClick = { viewModel.invitePeer(p.peerId, p.displayName) }) { Text("Invite") }
                }
            }
        }

        section("lan", "On this network") {
            item {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = { if (lanScanning) viewModel.stopLanDiscovery() else viewModel.discoverLanDevices() }) {
                        Text(if (lanScanning) "Stop" else "Find devices")
                    }
                    TextButton(onClick = { viewModel.scanWifiNetworks() }) { Text("Scan Wi-Fi networks") }
                }
            }
            items(lanServices) { s ->
                PersonRow(s.name, "${s.kind.name.lowercase()} · ${s.host ?: "?"}:${s.port}") {}
            }
            item {
                when (val w = wifiScan) {
                    WifiScanUiState.Idle -> {}
                    WifiScanUiState.Scanning -> Note("Scanning Wi-Fi…")
                    is WifiScanUiState.Message -> Note(w.text)
                    WifiScanUiState.NeedsPreciseLocation -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Note("Naming Wi-Fi networks needs precise location.", Modifier.weight(1f))
                        TextButton(onClick = {
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }) { Text("App settings") }
                    }
                    is WifiScanUiState.Results -> Column {
                        if (w.networks.isEmpty()) Note("No Wi-Fi networks found.")
                        w.networks.forEach { n -> Note("${if (n.secure) "🔒" else "🌐"} ${n.ssid} · ${n.kind.name.lowercase()}") }
                    }
                }
            }
        }
    }
}

@Composable
private fun Note(text: String, modifier: Modifier = Modifier) {
    Text(text, style = MaterialTheme.typography.bodySmall, modifier = modifier.padding(horizontal = 16.dp, vertical = 4.dp))
}

/** A name and subtitle, tappable when [onClick] is given, with the row's buttons after it. */
@Composable
private fun PersonRow(
    title: String,
    subtitle: String,
    subtitleColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: (() -> Unit)? = null,
    actions: @Composable () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(
            modifier = Modifier
                .weight(1f)
                .let { if (onClick != null) it.clickable(onClick = onClick) else it }
                .padding(16.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = subtitleColor)
        }
        actions()
    }
    HorizontalDivider()
}
