package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.ui.MeshDiagnostics

/** Combines the collected parts and hop statistics into a [MeshDiagnostics]. */
internal fun buildDiagnostics(parts: MeshViewModel.DiagParts, hops: HopStats): MeshDiagnostics =
    MeshDiagnostics.build(
        parts.health,
        parts.radios,
        parts.scanning,
        parts.peerCount,
        parts.linkedPeerCount,
        hops.maxHopsSeen,
        hops.relayedMessages,
    )
