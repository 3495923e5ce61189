/*
 * Turns per-transport health readings and mesh counters into a display snapshot. build pairs each
 * active radio type with its health entry to make a RadioDiagnostic, and spanLabel picks a
 * sentence from the relay counters.
 */
package com.beldarex.mesh.ui

import com.beldarex.mesh.resilience.HealthState
import com.beldarex.mesh.resilience.TransportHealth

/**
 * A plain-language picture of how the mesh is behaving right now — what’s relaying and the longest
 * relay path seen.
 */
data class MeshDiagnostics(
    val radios: List<RadioDiagnostic>,
    val maxHopsSeen: Int,
    val relayedMessages: Int,
    val peerCount: Int,
    val linkedPeerCount: Int,
    val scanning: Boolean,
    val activeRadioNames: List<String>,
) {
    /** Plain-language summary of the largest network span observed. */
    val spanLabel: String
        get() = when {
            // Checked first, so zero relayed messages reads as all-direct whatever maxHopsSeen
            // holds.
            relayedMessages == 0 -> "No relayed traffic yet — everyone seen is direct."
            // Singular wording only when the longest path is exactly one hop; for example, relayed
            // 3 with maxHops 2 falls through to "3 message(s) arrived via relays, up to 2 hops."
            maxHopsSeen == 1 -> "$relayedMessages message(s) arrived via one relay."
            else -> "$relayedMessages message(s) arrived via relays, up to $maxHopsSeen hops."
        }

    companion object {
        /** Friendly label for a transport type name. */
        fun radioName(type: String): String = when (type) {
            "BLE" -> "Bluetooth LE"
            "WIFI_DIRECT" -> "Wi-Fi Direct"
            "WIFI_AWARE" -> "Wi-Fi Aware"
            else -> type
        }

        /**
         * Radio order follows activeRadios, and health entries for types not in that list are
         * ignored.
         */
        fun build(
            health: Map<String, TransportHealth>,
            activeRadios: List<String>,
            scanStatusScanning: Boolean,
            peerCount: Int,
            linkedPeerCount: Int,
            maxHops: Int,
            relayed: Int,
        ) = MeshDiagnostics(
            radios = activeRadios.map { type ->
                val h = health[type]
                // A type with no health entry gets UNKNOWN, zero counts and no band, so its
                // summary reads "no traffic yet".
                RadioDiagnostic(
                    name = radioName(type),
                    state = h?.state ?: HealthState.UNKNOWN,
                    failureRate = h?.failureRate ?: 0.0,
                    recentDrops = h?.recentDrops ?: 0,
                    samples = h?.samples ?: 0,
                    bandLabel = h?.band?.name,
                )
            },
            maxHopsSeen = maxHops,
            relayedMessages = relayed,
            peerCount = peerCount,
            linkedPeerCount = linkedPeerCount,
            scanning = scanStatusScanning,
            activeRadioNames = activeRadios.map { radioName(it) },
        )
    }
}
