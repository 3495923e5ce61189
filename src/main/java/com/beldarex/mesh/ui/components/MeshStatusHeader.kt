package com.beldarex.mesh.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.R
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.resilience.Band
import com.beldarex.mesh.resilience.HealthState
import com.beldarex.mesh.resilience.SignalBars
import com.beldarex.mesh.resilience.TransportHealth
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

/**
 * Top bar showing each transport's state in plain words.
 *
 * Bluetooth and Wi-Fi show separately, each as **state · detail**:
 *  - **On/Off** — from the active radios; OFF when the transport is not active.
 *  - **state** — how it's operating (Healthy / Degraded / Jammed); while the
 *    state is unknown it shows "On".
 *  - **detail** — a bar scale (Bluetooth → RSSI bars) or, under Wi-Fi,
 *    the 2.4/5/6 GHz band.
 *
 * The BLE signal is the strongest of the RSSI samples; Wi-Fi shows its
 * operating band. A third item shows hop and relay counts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeshStatusHeader(
    viewModel: MeshViewModel,
    onOpenSettings: () -> Unit,
) {
    val radios by viewModel.activeRadios.collectAsStateWithLifecycle()
    val transportHealth by viewModel.transportHealth.collectAsStateWithLifecycle()
    val bleSignal by viewModel.bleSignal.collectAsStateWithLifecycle()
    val hopStats by viewModel.hopStats.collectAsStateWithLifecycle()

    // On/off comes from the active radios list.
    val bleOn = TransportType.BLE in radios
    val wifiOn = TransportType.WIFI_DIRECT in radios

    TopAppBar(
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // An empty signal map gives a null RSSI, which makes bleValue show the state word
                // instead of a bar count.
                StatusItem(
                    icon = "📡",
                    label = stringResource(R.string.header_bluetooth),
                    value = bleValue(
                        on = bleOn,
                        rssi = bleSignal.values.maxOrNull(),
                        health = transportHealth[TransportType.BLE],
                    ),
                )
                StatusItem(
                    icon = "📶",
                    label = stringResource(R.string.header_wifi_direct),
                    value = wifiValue(wifiOn, transportHealth[TransportType.WIFI_DIRECT]),
                )
                StatusItem(
                    icon = "🛰",
                    label = stringResource(R.string.header_hops),
                    value = hopValue(hopStats.maxHopsSeen, hopStats.relayedMessages),
                )
            }
        },
        actions = {
            IconButton(onClick = onOpenSettings) {
                Text("⚙")
            }
        },
    )
}

@Composable
private fun StatusItem(icon: String, label: String, value: StatusValue) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(icon, style = MaterialTheme.typography.labelLarge)
            Text(
                text = "  $label",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            text = value.text,
            style = MaterialTheme.typography.bodySmall,
            color = value.color ?: MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** A header readout: the line of text plus its accent color; `null` = default ink. */
private data class StatusValue(
    val text: String,
    val color: Color? = null,
)

/**
 * Bluetooth's readout as "bars · detail" — signal bars, then the reception
 * scale or the state word. Turns neutral and reads OFF when Bluetooth is not active.
 */
@Composable
private fun bleValue(
    on: Boolean,
    rssi: Int?,
    health: TransportHealth?,
): StatusValue {
    /**
     * OFF is checked first, so health and signal are ignored while Bluetooth is not an active
     * radio.
     */
    if (!on) return StatusValue(stringResource(R.string.header_radio_off), MaterialTheme.colorScheme.onSurfaceVariant)
    val glyph = SignalBars.glyph(rssi)
    /**
     * With no RSSI sample the detail falls back to the state word; with one it shows the bar count
     * as "n/4".
     */
    val detail = if (rssi == null) {
        healthWord(health)
    } else {
        "${SignalBars.fromRssi(rssi)}/${SignalBars.MAX_BARS}"
    }
    /**
     * The color follows the state even when the detail shows bars, so a jammed link with a strong
     * sample still reads in the error color.
     */
    return StatusValue("$glyph · $detail", healthColor(health))
}

/**
 * Wi-Fi Direct's readout as "state · band". The state is how it's operating;
 * the detail is the 2.4/5/6 GHz band. When the band is unknown it is empty
 * so the state shows alone.
 */
@Composable
private fun wifiValue(
    on: Boolean,
    health: TransportHealth?,
): StatusValue {
    // OFF is checked first, so health and band are ignored while Wi-Fi Direct is not active.
    if (!on) return StatusValue(stringResource(R.string.header_radio_off), MaterialTheme.colorScheme.onSurfaceVariant)
    val band = bandWord(health?.band)
    val text = if (band.isEmpty()) healthWord(health) else "${healthWord(health)} · $band"
    return StatusValue(text, healthColor(health))
}

@Composable
private fun hopValue(maxHopsSeen: Int, relayedMessages: Int) = when {
    // The placeholder shows only when both counts are zero; zero hops with relays still takes the
    // else branch.
    maxHopsSeen == 0 && relayedMessages == 0 -> StatusValue(
        stringResource(R.string.header_hops_none), MaterialTheme.colorScheme.onSurfaceVariant,
    )
    else -> StatusValue(buildString {
        append(stringResource(R.string.header_hops_away, maxHopsSeen))
        // The relay count is appended only when positive, so 2 hops with 0 relays shows the hop
        // part alone.
        if (relayedMessages > 0) {
            append(" · ")
            append(stringResource(R.string.header_hops_relayed, relayedMessages))
        }
    })
}

/** Plain state word; "On" while the state is unknown. */
@Composable
private fun healthWord(health: TransportHealth?): String = when (health?.state) {
    HealthState.HEALTHY -> stringResource(R.string.header_health_healthy)
    HealthState.DEGRADED -> stringResource(R.string.header_health_degraded)
    HealthState.JAMMED -> stringResource(R.string.header_health_jammed)
    // UNKNOWN and null share "On". This is an exhaustive when over the enum, so a new HealthState
    // fails to compile until it gets a branch.
    HealthState.UNKNOWN, null -> stringResource(R.string.header_health_on)
}

/**
 * HEALTHY, UNKNOWN and null return null, so StatusItem uses the default onSurface ink.
 */
@Composable
private fun healthColor(health: TransportHealth?): Color? = when (health?.state) {
    HealthState.DEGRADED -> MaterialTheme.colorScheme.tertiary
    HealthState.JAMMED -> MaterialTheme.colorScheme.error
    else -> null
}

@Composable
private fun bandWord(band: Band?): String = when (band) {
    Band.GHZ_2_4 -> stringResource(R.string.band_2_4)
    Band.GHZ_5 -> stringResource(R.string.band_5)
    Band.GHZ_6 -> stringResource(R.string.band_6)
    // UNKNOWN and null give an empty string, which wifiValue checks to drop the " · " separator.
    Band.UNKNOWN, null -> ""
}
