/*
 * Builds a scrolling diagnostics page from five state flows on MeshViewModel, each collected into
 * Compose state so that any new emission redraws the affected rows. Counts, the scan flag and
 * radio names come from one diagnostics snapshot, while the status, sharing and signal sections
 * depend on separate flows. LabeledValue gives each label and value pair the same stacked layout.
 */
package com.beldarex.mesh.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

/**
 * Live diagnostics as seen from this device only: peer counts, radio state,
 * mesh span and Bluetooth signal strength per peer.
 */
@Composable
fun DiagnosticsScreen(viewModel: MeshViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // readings do not update while the screen is in the background.
    val diag by viewModel.diagnostics.collectAsStateWithLifecycle()
    val bleSignal by viewModel.bleSignal.collectAsStateWithLifecycle()
    val stranded by viewModel.isStranded.collectAsStateWithLifecycle()
    val wifiFallback by viewModel.wifiFallbackActive.collectAsStateWithLifecycle()
    val sharing by viewModel.sharingActive.collectAsStateWithLifecycle()

    // Padding comes after verticalScroll, so it sits inside the scrollable content and scrolls
    // along with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Text("Diagnostics", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))

        LabeledValue("Peers discovered", diag.peerCount.toString())
        LabeledValue("Peers with a live link", diag.linkedPeerCount.toString())
        LabeledValue("Discovery sweep", if (diag.scanning) "scanning…" else "idle")
        // An empty list joins to "", which ifBlank turns into "none". A list of two names, such as
        // A and B, reads "A, B".
        LabeledValue(
            "Active radios",
            diag.activeRadioNames.joinToString(", ").ifBlank { "none" },
        )

        // Stranded takes priority. If both flags are true, only the stranded warning shows, and if
        // neither is true, no status row appears.
        if (stranded) {
            LabeledValue("⚠️ Status", "No usable radio — check Bluetooth and permissions.")
        } else if (wifiFallback) {
            LabeledValue("📶 Status", "Bluetooth off — running on Wi-Fi Direct only.")
        }

        // This check is separate from the status branch above, so the sharing note can appear
        // alongside either status message.
        if (sharing) {
            LabeledValue(
                "🔗 Sharing",
                "This phone is sharing its connection (hotspot/tethering), so Wi-Fi Direct is " +
                    "paused. It resumes when sharing stops.",
            )
        }

        Spacer(Modifier.height(16.dp))
        Text("Mesh span", style = MaterialTheme.typography.titleMedium)
        Text(diag.spanLabel, style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(16.dp))
        Text("Radios", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        // A placeholder line stands in for the section when the list is empty, so the heading is
        // never left on its own.
        if (diag.radios.isEmpty()) {
            Text("No radio running.", style = MaterialTheme.typography.bodySmall)
        } else {
            diag.radios.forEach { r ->
                Text(r.name, style = MaterialTheme.typography.titleSmall)
                Text(r.summary, style = MaterialTheme.typography.bodySmall)
                // The band line is drawn only for radios whose bandLabel is non-null.
                r.bandLabel?.let { Text("Band: $it", style = MaterialTheme.typography.bodySmall) }
                Spacer(Modifier.height(8.dp))
            }
        }

        // An empty signal map hides the whole section, including its heading.
        if (bleSignal.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Bluetooth signal (RSSI dBm)", style = MaterialTheme.typography.titleMedium)
            // Identities are cut to their first 8 characters, and shorter ones show whole. Highest
            // value, meaning the strongest signal, is listed first.
            Spacer(Modifier.height(6.dp))
            // Strongest signal first
            bleSignal.entries.sortedByDescending { it.value }.forEach { (identity, rssi) ->
                Text(
                    "${identity.take(8)}: $rssi dBm",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The footer always shows, whatever the readings are.
        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))
        Text(
            "These are live readings from this phone only. The mesh has no central view, so every node reports its own.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Each call adds 3dp of padding above and below, so consecutive rows end up 6dp apart.
 */
@Composable
private fun LabeledValue(label: String, value: String) {
    Column(Modifier.padding(vertical = 3.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
