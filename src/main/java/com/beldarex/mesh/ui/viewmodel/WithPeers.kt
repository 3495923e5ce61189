/*
 * Copies diagnostic parts with the peer map's size and the manager's linked-peer count.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.transport.TransportManager

internal fun MeshViewModel.DiagParts.withPeers(peers: Map<String, Peer>, manager: TransportManager) =
    copy(peerCount = peers.size, linkedPeerCount = manager.linkedPeerIds().size)
