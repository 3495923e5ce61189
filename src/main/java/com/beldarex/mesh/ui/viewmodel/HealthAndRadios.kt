/*
 * Turns transport health and radio types into diagnostic parts keyed by enum name.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.resilience.TransportHealth

/**
 * Scanning and peer counts start as false and zero; withScan and withPeers fill them.
 */
internal fun healthAndRadios(
    health: Map<TransportType, TransportHealth>,
    radios: List<TransportType>,
): MeshViewModel.DiagParts = MeshViewModel.DiagParts(
    health = health.entries.associate { it.key.name to it.value },
    radios = radios.map { it.name },
    scanning = false,
    peerCount = 0,
    linkedPeerCount = 0,
)
