package com.beldarex.mesh.transport

import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.resilience.Band

/**
 * Receives events from a transport layer.
 */
interface TransportDelegate {
    /** A peer was discovered. */
    fun onPeerDiscovered(peerId: String, peer: Peer)

    /** A peer's real id was learned for a placeholder id the transport used before. */
    fun onPeerIdResolved(placeholderId: String, peerId: String) {}

    /** A peer is no longer reachable. */
    fun onPeerLost(peerId: String)

    /** Data arrived from a peer. */
    fun onDataReceived(fromPeerId: String, payload: ByteArray)

    /** A peer link dropped or came up on the given transport. */
    fun onLinkEvent(transport: TransportType, up: Boolean) {}

    /** A transport's band changed. */
    fun onBandChanged(transport: TransportType, band: Band) {}

    /** The outcome of an outbound delivery on a transport. */
    fun onDeliveryResult(transport: TransportType, success: Boolean) {}

    /** A connect attempt to [peerId] failed, with a human-readable [reason]. */
    fun onConnectFailed(peerId: String, reason: String) {}

    /** A transport started or stopped. */
    fun onTransportStateChanged(transport: TransportType, running: Boolean)
}
