package com.beldarex.mesh.transport

import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.resilience.Band
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Shared plumbing for concrete transports: state exposure, peer and link-event bookkeeping, and
 * delegate dispatch. Subclasses do the radio work and call the protected helpers.
 */
abstract class BaseTransport(override val type: TransportType) : TransportProtocol {

    /**
     * Volatile, so a delegate set on one thread is seen by the radio callback threads that read
     * it.
     */
    @Volatile
    protected var transportDelegate: TransportDelegate? = null

    private val _isAvailable = MutableStateFlow(false)
    override val isAvailable: StateFlow<Boolean> = _isAvailable.asStateFlow()

    /**
     * Each change replaces the whole map rather than mutating it, so collectors always receive a
     * new value to compare.
     */
    private val _signalStrength = MutableStateFlow<Map<String, Int>>(emptyMap())
    override val signalStrength: StateFlow<Map<String, Int>> = _signalStrength.asStateFlow()

    protected val peers = ConcurrentHashMap<String, Peer>()

    override fun setDelegate(delegate: TransportDelegate) { transportDelegate = delegate }

    /**
     * A snapshot copy. Later peer changes do not alter the returned list.
     */
    override fun currentPeers(): List<Peer> = peers.values.toList()

    protected fun setAvailable(available: Boolean) {
        _isAvailable.value = available
        transportDelegate?.onTransportStateChanged(type, available)
    }

    /**
     * Notifies on every call, including re-sightings of a peer already in the map.
     */
    protected fun putPeer(peer: Peer) {
        peers[peer.peerId] = peer
        transportDelegate?.onPeerDiscovered(peer.peerId, peer)
    }

    protected fun removePeer(peerId: String) {
        // onPeerLost fires only for a peer that was present, so a repeated removal raises no
        // second event. The peer's signal entry is dropped before listeners hear of the loss.
        if (peers.remove(peerId) != null) {
            if (_signalStrength.value.containsKey(peerId)) {
                _signalStrength.update { it - peerId }
            }
            transportDelegate?.onPeerLost(peerId)
        }
    }

    protected fun putSignal(peerId: String, rssi: Int) {
        // An unchanged reading is skipped, so no new map is built and no emission is made.
        if (_signalStrength.value[peerId] != rssi) {
            _signalStrength.update { it + (peerId to rssi) }
        }
    }

    protected fun deliver(fromPeerId: String, payload: ByteArray) {
        transportDelegate?.onDataReceived(fromPeerId, payload)
    }

    /**
     * `?: Unit` makes the call return Unit when no delegate is set.
     */
    fun reportDelivery(success: Boolean) = transportDelegate?.onDeliveryResult(type, success) ?: Unit

    /** A link just came up. */
    protected fun reportLinkUp() = transportDelegate?.onLinkEvent(type, true) ?: Unit

    /** A link just went down. */
    fun reportLinkDown() = transportDelegate?.onLinkEvent(type, false) ?: Unit

    /** A connection attempt to [peerId] failed for [reason]. */
    fun reportConnectFailed(peerId: String, reason: String) =
        transportDelegate?.onConnectFailed(peerId, reason) ?: Unit

    /** Binds a placeholder id to the stable peer id the engine keys on. */
    protected fun reportPeerIdResolved(placeholderId: String, peerId: String) =
        transportDelegate?.onPeerIdResolved(placeholderId, peerId) ?: Unit

    /** Posts this transport's band to the engine. */
    protected fun reportBand(band: Band) = transportDelegate?.onBandChanged(type, band) ?: Unit
}
