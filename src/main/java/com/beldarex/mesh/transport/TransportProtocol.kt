package com.beldarex.mesh.transport

import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Common surface of each radio transport. Implementers must supply discovery start/stop, send,
 * broadcast, delegate wiring and a peer snapshot; pause, resume, connect, scanning, linked peers
 * and signal strength fall back to inert defaults.
 */
interface TransportProtocol {

    val type: TransportType

    /** Whether this transport is currently usable on this device. */
    val isAvailable: StateFlow<Boolean>

    /** Start discovering peers. */
    fun startDiscovery()

    /** Stop discovery. */
    fun stopDiscovery()

    /** Suspend discovery. Default is a no-op. */
    fun pauseDiscovery() {}

    /** Resume discovery after a pause. Default is a no-op. */
    fun resumeDiscovery() {}

    /** Send a payload to a specific peer. Returns true on success. */
    fun send(peerId: String, payload: ByteArray): Boolean

    /**
     * Ask this transport to reach [peerId]. Default is a no-op that returns false.
     */
    fun connect(peerId: String): Boolean = false

    /**
     * Broadcast a payload to connected peers except [exceptPeerId].
     * @return true if dispatched to at least one peer.
     */
    fun broadcast(payload: ByteArray, exceptPeerId: String? = null): Boolean

    /** Set the delegate that receives transport events. */
    fun setDelegate(delegate: TransportDelegate)

    /** Signal strength per peer, when the transport exposes it. Empty by default. */
    val signalStrength: StateFlow<Map<String, Int>>
        get() = EMPTY_SIGNAL

    /** Peer ids currently holding a live link on this transport. */
    fun linkedPeerIds(): Set<String> = emptySet()

    /** Snapshot of all currently known peers on this transport. */
    fun currentPeers(): List<Peer>

    /** Start a finite, on-demand scan lasting up to [timeoutMillis]. Default is a no-op. */
    fun startScan(timeoutMillis: Long = TransportManager.DEFAULT_SCAN_MS) {}

    /** True when no outgoing data is waiting to be sent. Default true. */
    val isIdle: Boolean get() = true

    companion object {
        /**
         * One shared flow, typed read-only and never written, returned by every transport that
         * does not override signalStrength, so it always holds an empty map.
         */
        private val EMPTY_SIGNAL: StateFlow<Map<String, Int>> = MutableStateFlow(emptyMap())
    }
}
