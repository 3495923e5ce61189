package com.beldarex.mesh.transport

import android.util.Log
import com.beldarex.mesh.model.DeviceKind
import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.resilience.Band
import com.beldarex.mesh.resilience.InterferenceDetector
import com.beldarex.mesh.resilience.TransportHealth
import com.beldarex.mesh.transport.wifidirect.WiFiDirectTransport
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Coordinates all available [TransportProtocol]s in the mesh.
 *
 * Responsibilities:
 * - Aggregates discovered peers across every registered transport.
 * - Selects the best transport for each outgoing message.
 * - Provides the `flood` operation used for multi-hop relaying.
 * - Emits link-up / link-down events for the UI.
 */
class TransportManager(
    private val transports: List<TransportProtocol>,
    /** Scope used to run timed scans and observers; when null, manual scans only flip status without a timer. */
    private val scanScope: CoroutineScope? = null,
    /** Health/interference engine backing adaptive transport selection. Always present. */
    val interferenceDetector: InterferenceDetector = InterferenceDetector(),
    /** Optional sink for received payloads. */
    var dataSink: MeshDataSink? = null
) : TransportDelegate {

    /** Invoked when a peer is discovered for the first time. */
    var onPeerJoined: ((Peer) -> Unit)? = null

    // ── Identity layer callbacks – fired as links to mesh peers come and go ───
    var onPeerLinked: ((peerId: String) -> Unit)? = null
    var onPeerUnlinked: ((peerId: String) -> Unit)? = null

    // ── Observable state ──────────────────────────────────────────────────────

    private val _peers = MutableStateFlow<Map<String, Peer>>(emptyMap())
    val peers: StateFlow<Map<String, Peer>> = _peers.asStateFlow()

    private val _strategy = MutableStateFlow(TransportStrategy.BALANCED)
    val strategy: StateFlow<TransportStrategy> = _strategy.asStateFlow()

    private val _scanStatus = MutableStateFlow(ScanStatus())
    /** Observable scan progress; the UI shows a spinner while `isScanning` is true. */
    val scanStatus: StateFlow<ScanStatus> = _scanStatus.asStateFlow()

    // ── Health / interference state ───────────────────────────────────────────
    private val _health = MutableStateFlow<Map<TransportType, TransportHealth>>(emptyMap())
    val health: StateFlow<Map<TransportType, TransportHealth>> = _health.asStateFlow()

    /** Per-peer BLE RSSI passthrough for the radar/beacon-strength UI. */
    val bleSignal: StateFlow<Map<String, Int>> =
        transports.find { it.type == TransportType.BLE }?.signalStrength
            ?: MutableStateFlow(emptyMap())

    /** Strongest BLE signal currently reported by any peer, or null when none is known. */
    fun strongestSignal(): Int? = bleSignal.value.values.maxOrNull()

    // ── Radio preference / Wi-Fi fallback state ──────────────────────────────
    private val _radioPreference = MutableStateFlow(RadioPreference.DEFAULT)
    val radioPreference: StateFlow<RadioPreference> = _radioPreference.asStateFlow()

    /** Whether the Wi-Fi fallback is in effect (derived from strategy, preference and BLE availability). */
    private val _wifiFallbackActive = MutableStateFlow(false)
    val wifiFallbackActive: StateFlow<Boolean> = _wifiFallbackActive.asStateFlow()

    /** True when the radio preference, or sharing the connection, leaves no usable radio. */
    private val _stranded = MutableStateFlow(false)
    val isStranded: StateFlow<Boolean> = _stranded.asStateFlow()

    /** True when the device is sharing internet (tethering/hotspot) -> may block Wi-Fi Direct. */
    private val _sharingActive = MutableStateFlow(false)
    val sharingActive: StateFlow<Boolean> = _sharingActive.asStateFlow()

    /** Guards [applyStrategy] against re-entrant calls. */
    private val applying = AtomicBoolean(false)

    /** Set by an [applyStrategy] call that found a pass running, so that pass runs once more. */
    private val applyAgain = AtomicBoolean(false)

    init {
        // Each transport reports back through this manager from here on, including events that
        // arrive before start.
        transports.forEach { it.setDelegate(this) }
    }

    fun availableTransports(): List<TransportProtocol> = transports

    /** Starts discovery on all registered transports, gated by the user's current mesh strategy. */
    fun start() {
        // Runs before the BLE observer starts, so the observer's first emission triggers a second
        // pass.
        applyStrategy(_strategy.value)
        observeBleAvailability()
        startRetentionSweeper()
    }

    fun stop() {
        // The BLE observer ends with the manager, so a later availability change restarts nothing;
        // start launches it again.
        bleObserverStarted = false
        bleObserver?.cancel()
        transports.forEach { it.stopDiscovery() }
    }

    fun setStrategy(strategy: TransportStrategy) {
        // Stored before applying, so the BLE observer and later passes read the new strategy, as
        // does the re-run of a pass already running when this apply call finds it busy.
        _strategy.value = strategy
        applyStrategy(strategy)
    }

    /**
     * User chose a radio preference (BLE / Wi-Fi Direct): remember it and re-apply discovery.
     * Strategy still governs *what* runs; this only excludes the off radio.
     */
    fun setRadioPreference(preference: RadioPreference) {
        _radioPreference.value = preference
        applyStrategy(_strategy.value)
    }

    /**
     * Device started/stopped sharing internet (tethering / hotspot). Active sharing reserves the shared
     * Wi-Fi interface, so Wi-Fi Direct may have to be suspended. Idempotent: a no-op when the flag is
     * unchanged, so it never churns the radios.
     */
    fun setSharingActive(active: Boolean) {
        // Unchanged flag returns early, so repeated calls never restart radios.
        if (_sharingActive.value == active) return
        _sharingActive.value = active
        // Pass the sharing flag on to the Wi-Fi Direct transport, then re-run radio policy —
        // suspending/resuming discovery as the interface is taken/released.
        transports.forEach { t -> if (t is WiFiDirectTransport) t.sharingActive = active }
        // Re-run after the Wi-Fi Direct transport has the new flag, so the policy and the
        // transport agree.
        applyStrategy(_strategy.value)
    }

    /**
     * Re-evaluates which radios may run and switches their discovery. Safe to call when availability
     * changes: switching transports is idempotent.
     */
    private fun applyStrategy(strategy: TransportStrategy) {
        // A call made while another pass is running returns at once; the running pass then runs
        // once more with the stored strategy.
        applyAgain.set(true)
        if (!applying.compareAndSet(false, true)) return
        applyAgain.set(false)
        try {
            val pref = _radioPreference.value
            // While the user shares internet, Wi-Fi Direct may be blocked; see TetheringPolicy.
            val wifiDirectBlocked =
                TetheringPolicy.blocksWifiDirect(_sharingActive.value, pref.usesWifiDirect)
            // Stage 1: strategy + preference + tethering (optimistically assume BLE usable).
            val stage1 = RadioPolicy.enabledTransports(strategy, pref, bleUsable = true, wifiDirectBlocked = wifiDirectBlocked)
            // Stage 1 switches radios before BLE availability is read, so the BLE transport gets a
            // chance to start and report its real availability to the read below.
            transports.forEach { switchRadio(it, it.type in stage1) }

            // Read after stage 1, so it reflects BLE state after the first switch rather than
            // before it.
            val bleUsable = bleUsableValue()
            _wifiFallbackActive.value = RadioPolicy.isWifiFallbackActive(strategy, pref, bleUsable)
            // Stranded when either the radio policy or the tethering policy leaves no usable radio.
            _stranded.value = RadioPolicy.isStranded(pref, bleUsable) ||
                TetheringPolicy.strands(pref, bleUsable, _sharingActive.value)

            // Stage 2: re-evaluate with real BLE availability (enables Wi-Fi fallback, or drops a
            // BLE-only radio that the stage-1 optimistic pass would have left running).
            val stage2 = RadioPolicy.enabledTransports(strategy, pref, bleUsable, wifiDirectBlocked)
            // A radio can be switched twice in one pass (on in stage 1, off in stage 2, or the
            // reverse); this relies on start and stop being repeatable.
            transports.forEach { switchRadio(it, it.type in stage2) }
        } finally {
            // Reset in finally so a thrown policy call cannot leave every later applyStrategy call
            // ignored.
            applying.set(false)
        }
        if (applyAgain.get()) applyStrategy(_strategy.value)
    }

    /** Enables/disables one radio, containing per-transport failures so one bad radio cannot crash policy. */
    private fun switchRadio(t: TransportProtocol, on: Boolean) {
        try {
            if (on) t.startDiscovery() else t.stopDiscovery()
        } catch (e: Exception) {
            Log.w("TransportManager", "${t.type} failed to ${if (on) "start" else "stop"}", e)
        }
    }

    /**
     * Current BLE availability, read from the BLE transport's own availability flow
     * (false when BLE is absent).
     */
    private fun bleUsableValue(): Boolean =
        transports.find { it.type == TransportType.BLE }?.isAvailable?.value ?: false

    /** Re-applies discovery whenever BLE availability flips (e.g. user re-enables Bluetooth). */
    @Volatile
    private var bleObserverStarted = false
    private var bleObserver: Job? = null

    private fun observeBleAvailability() {
        if (bleObserverStarted) return
        val ble = transports.find { it.type == TransportType.BLE } ?: return
        // Without a scope BLE availability is never observed; radios change only on explicit
        // strategy, preference or sharing calls.
        val scope = scanScope ?: return
        // Set before launching, so a second start call cannot launch a second collector.
        bleObserverStarted = true
        // isAvailable is read through .value, so it is a StateFlow, and collect delivers its
        // current value first; start therefore runs applyStrategy once more right after the
        // observer is launched.
        bleObserver = scope.launch { ble.isAvailable.collect { if (bleObserverStarted) applyStrategy(_strategy.value) } }
    }

    // ── Transport selection ───────────────────────────────────────────────────

    /**
     * Picks the best transport for sending [payloadSize] bytes to [peerId].
     * Prefers the transports that already have a link to that peer.
     * Falls back to any transport that discovered the peer.
     */
    fun selectTransport(peerId: String, payloadSize: Int): TransportProtocol? {
        // A peer never discovered, or already removed, has no transport unless one is still linked
        // to it.
        val addressed = _peers.value[peerId]?.addresses?.keys.orEmpty()
        val capable = transports.filter { it.type in addressed || peerId in it.linkedPeerIds() }
        // Transports linked to the peer win; only when none is linked does every transport holding
        // an address for the peer stay in the running.
        val viable = capable.filter { peerId in it.linkedPeerIds() }.ifEmpty { capable }
        if (viable.isEmpty()) return null

        // Health rank is the dominant key; the payload size only breaks ties.
        val preferBandwidth = payloadSize > smallMessageThreshold
        val ranked = viable.sortedWith(
            compareBy<TransportProtocol> { healthRank(it.type) }
                .thenBy { if (preferBandwidth) bandwidthRank(it.type) else -bandwidthRank(it.type) }
        )
        return ranked.firstOrNull()
    }

    /** Payloads larger than this prefer the highest-bandwidth radio. */
    private val smallMessageThreshold = 1024

    /**
     * Lower rank sorts first in selectTransport and sendToPeerOver.
     */
    private fun healthRank(type: TransportType): Int = interferenceDetector.health(type).state.rank

    /** Snapshot a fresh health map from the detector. */
    private fun refreshHealth() {
        _health.value = interferenceDetector.allHealth()
    }

    /** Bandwidth order of the radios: lower rank means higher bandwidth. */
    private fun bandwidthRank(type: TransportType): Int =
        listOf(TransportType.WIFI_DIRECT, TransportType.WIFI_AWARE, TransportType.BLE).indexOf(type)

    /** Snapshot of peers currently holding an open link on any transport. */
    fun linkedPeerIds(): Set<String> = transports.flatMap { it.linkedPeerIds() }.toSet()

    /** Current known [Peer] for [peerId], if discovered on any transport. */
    fun peerSnapshot(peerId: String): Peer? = _peers.value[peerId]

    /** The transport(s) currently holding an open link to [peerId]. */
    fun linkedTransportsFor(peerId: String): Set<TransportType> =
        transports.filter { peerId in it.linkedPeerIds() }.map { it.type }.toSet()

    /** True when [peerId] has a live link specifically over [type]. */
    fun isLinkedOver(peerId: String, type: TransportType): Boolean =
        transports.firstOrNull { it.type == type }?.linkedPeerIds()?.contains(peerId) == true

    /**
     * True when every transport linked to [peerId] reports itself idle (see [TransportProtocol.isIdle]),
     * or when there is no link to [peerId] at all.
     */
    fun isIdleFor(peerId: String): Boolean {
        val linked = transports.filter { peerId in it.linkedPeerIds() }
        // No link to the peer counts as idle.
        if (linked.isEmpty()) return true
        return linked.all { it.isIdle }
    }

    /**
     * Makes sure there is a live link to [peerId], connecting via [connectToPeer] if needed.
     * Returns true when [peerId] is linked afterwards.
     */
    fun ensureDataLink(peerId: String): Boolean {
        if (peerId in linkedPeerIds()) return true
        connectToPeer(peerId)
        // True only when the link exists as soon as connectToPeer returns; a connect that
        // completes later returns false here.
        return peerId in linkedPeerIds()
    }

    /**
     * Routing entry for mesh traffic:
     * - [destinationId] set & directly linked → unicast only (no blind flood);
     * - otherwise → flood to all linked peers, excluding [exceptPeerId] (the sender / relay source).
     *
     * Returns true if at least one transport accepted the payload.
     */
    fun flood(payload: ByteArray, destinationId: String? = null, exceptPeerId: String? = null): Boolean {
        // Unicast only when the destination is linked right now; a destination that is merely
        // discovered is flooded like any other payload, honouring exceptPeerId.
        if (destinationId != null && destinationId in linkedPeerIds()) return sendToPeer(destinationId, payload)
        return broadcast(payload, exceptPeerId)
    }

    /**
     * Floods [payload] to every connected peer across **all** transports, optionally excluding one
     * peer. Returns true if at least one transport accepted the payload.
     */
    fun broadcast(payload: ByteArray, exceptPeerId: String? = null): Boolean =
        transports.fold(false) { sent, transport -> transport.broadcast(payload, exceptPeerId) || sent }

    // ── Link lifecycle ────────────────────────────────────────────────────────
    private val _linkedPeers = MutableStateFlow<Set<String>>(emptySet())
    /** Live set of the currently linked (connected) peer ids. */
    val linkedPeers: StateFlow<Set<String>> = _linkedPeers.asStateFlow()
    private fun refreshLinks() {
        val now = linkedPeerIds()
        val before = _linkedPeers.value
        // No change means no callbacks and no state write.
        if (now == before) return
        // Stored before the callbacks run, so a callback reading linkedPeers already sees the new
        // set.
        _linkedPeers.value = now
        (now - before).forEach { onPeerLinked?.invoke(it) }
        (before - now).forEach { onPeerUnlinked?.invoke(it) }
    }

    // ── Scanning ──────────────────────────────────────────────────────────────

    private var scanJob: Job? = null

    /**
     * Actively scans for nearby devices across all registered transports for [timeoutMillis],
     * then reports how many devices became visible.
     *
     * Discovery results continuously populate [peers] via the transport delegate callbacks; this
     * method drives the scan window and surfaces a [ScanStatus] the UI binds a spinner + count to.
     * It is idempotent: a scan already in progress is not re-triggered.
     */
    fun scanForDevices(timeoutMillis: Long = DEFAULT_SCAN_MS) {
        if (scanJob?.isActive == true) return  // a scan is already running

        // Ids already known at scan start are never counted, even if lost and found again during
        // the window.
        val baseline = _peers.value.keys
        _scanStatus.value = _scanStatus.value.copy(isScanning = true, foundThisScan = 0)

        // Drive every transport's discovery for the requested window.
        transports.forEach { it.startScan(timeoutMillis) }

        val scope = scanScope
        if (scope == null) {
            // No scoped runtime: just mark a best-effort result.
            _scanStatus.value = _scanStatus.value.copy(isScanning = false)
            return
        }

        scanJob = scope.launch {
            // cancelScan cancels this delay, so a cancelled scan never writes a result and keeps
            // the previous foundThisScan and lastScanFinishedAt.
            delay(timeoutMillis)
            val newlyFound = (_peers.value.keys - baseline).size
            _scanStatus.value = ScanStatus(
                isScanning = false,
                foundThisScan = newlyFound,
                lastScanFinishedAt = System.currentTimeMillis()
            )
        }
    }

    fun cancelScan() {
        scanJob?.cancel()
        scanJob = null
        _scanStatus.value = _scanStatus.value.copy(isScanning = false)
    }

    companion object {
        /** Default discovery window. */
        const val DEFAULT_SCAN_MS: Long = 12_000L

        /** Periodic retention sweep interval (ms). */
        private const val RETENTION_SWEEP_MS: Long = 5_000L
    }

    /** Lazy-start guard for the periodic retention sweeper (started once from [start]). */
    @Volatile
    private var retentionSweeperStarted = false

    // ── Connection management ─────────────────────────────────────────────────

    /**
     * Initiates a connection to the given peer, trying the transports that discovered it in
     * Wi-Fi Direct, Wi-Fi Aware, BLE order until one accepts.
     *
     * @return The [TransportType] used, or null if no transport could connect.
     */
    fun connectToPeer(peerId: String): TransportType? {
        val peer = _peers.value[peerId] ?: return null
        val candidates = transports.filter { it.type in peer.addresses.keys }.sortedBy { bandwidthRank(it.type) }
        // Transports are tried in order and the first that returns true from connect ends the
        // search; later transports are not attempted.
        val initiated = candidates.firstOrNull { it.connect(peerId) }
        // Refreshed right away so onPeerLinked fires for a link that connect opened synchronously.
        refreshLinks()
        return initiated?.type
    }

    /**
     * A transport resolved the real peer id for a link it had keyed under [placeholderId];
     * forwarded to the host through [onPlaceholderResolved].
     */
    override fun onPeerIdResolved(placeholderId: String, peerId: String) {
        onPlaceholderResolved?.invoke(placeholderId, peerId)
    }

    /** Injected by the host: `(placeholderId, peerId) -> migrate the live link`. */
    var onPlaceholderResolved: ((placeholderId: String, peerId: String) -> Unit)? = null

    override fun onConnectFailed(peerId: String, reason: String) {
        _connectFailures.tryEmit(ConnectFailure(peerId, reason))
    }

    /** A connect failure reported by a transport, exposed for host-side UI. */
    data class ConnectFailure(val peerId: String, val reason: String)
    /**
     * With no collector an emission is dropped; with slow collectors, failures beyond 8 buffered
     * ones are dropped because tryEmit does not suspend.
     */
    private val _connectFailures = MutableSharedFlow<ConnectFailure>(extraBufferCapacity = 8)
    val connectFailures: SharedFlow<ConnectFailure> = _connectFailures.asSharedFlow()

    /**
     * Like [sendToPeer] but constrained to transports in [types] that are already linked to [peerId].
     * Does not fall back through [selectTransport]; an empty match sends nothing and returns false.
     */
    fun sendToPeerOver(peerId: String, payload: ByteArray, types: Set<TransportType>): Boolean {
        val order = compareBy<TransportProtocol> { healthRank(it.type) }
            .thenBy { bandwidthRank(it.type) }
        /**
         * Ordering here ignores payload size: health first, then highest bandwidth.
         */
        val t = transports.filter { it.type in types && peerId in it.linkedPeerIds() }
            .sortedWith(order)
            .firstOrNull() ?: return false
        val ok = t.send(peerId, payload)
        /**
         * Every send outcome feeds the detector, and the health snapshot is refreshed at once so
         * selectTransport and the UI see it.
         */
        interferenceDetector.recordSendResult(t.type, success = ok)
        refreshHealth()
        return ok
    }

    /**
     * Sends payload to a specific peer using the best available transport
     * (picked by [selectTransport]) and records the outcome for health tracking.
     */
    fun sendToPeer(peerId: String, payload: ByteArray): Boolean {
        val transport = selectTransport(peerId, payload.size) ?: return false
        val ok = transport.send(peerId, payload)
        interferenceDetector.recordSendResult(transport.type, success = ok)
        refreshHealth()
        return ok
    }

    // ── TransportDelegate implementation ─────────────────────────────────────

    override fun onPeerDiscovered(peerId: String, peer: Peer) {
        val isNew = mergePeer(peer)
        // The merged entry is passed to onPeerJoined, falling back to the incoming peer if no
        // entry is stored under peerId.
        if (isNew) onPeerJoined?.invoke(_peers.value[peerId] ?: peer)
    }

    /**
     * One transport lost [peerId]. Peers span all transports, so the entry is only removed
     * when no transport still enumerates the peer.
     */
    @Synchronized
    override fun onPeerLost(peerId: String) {
        // Peers are merged across transports, so one transport losing the id removes nothing while
        // another still lists it.
        val stillKnown = transports.any { t -> t.currentPeers().any { it.peerId == peerId } }
        if (stillKnown) return
        // Removed immediately, without the PeerRetention rule that prunePeers applies.
        _peers.value = _peers.value - peerId
    }

    override fun onDataReceived(fromPeerId: String, payload: ByteArray) {
        // With no sink set, received payloads are discarded.
        dataSink?.onRawPayload(fromPeerId, payload)
    }

    override fun onTransportStateChanged(transport: TransportType, running: Boolean) {
        // A transport just stopped — any peer that was surviving via it may now be gone entirely.
        if (!running) prunePeers()
    }

    /**
     * Drops `_peers` entries that no transport still enumerates, subject to [PeerRetention.prune].
     * A peer merged from multiple transports survives until the last transport reporting it loses it.
     */
    @Synchronized
    private fun prunePeers() {
        // Union of ids still visible on ANY transport.
        val stillKnown = transports
            .flatMap { it.currentPeers() }
            .map { it.peerId }
            .toSet()
        val pruned = PeerRetention.prune(
            _peers.value, stillKnown, System.currentTimeMillis()
        )
        if (pruned != _peers.value) _peers.value = pruned
    }

    /**
     * Starts the periodic retention sweep (lazily, once): every [RETENTION_SWEEP_MS] it prunes
     * peers no transport still enumerates and refreshes the linked-peer set, so stale records
     * clear even when no transport callback fires. Runs until [scanScope] is cancelled.
     */
    private fun startRetentionSweeper() {
        val scope = scanScope ?: return
        if (retentionSweeperStarted) return
        retentionSweeperStarted = true
        scope.launch {
            // Runs until scanScope is cancelled; the first sweep happens one interval after start,
            // not immediately.
            while (isActive) {
                delay(RETENTION_SWEEP_MS)
                prunePeers()
                // Also catches link changes that arrived without an onLinkEvent callback.
                refreshLinks()
            }
        }
    }

    override fun onDeliveryResult(transport: TransportType, success: Boolean) {
        interferenceDetector.recordSendResult(transport, success)
        refreshHealth()
    }

    override fun onLinkEvent(transport: TransportType, up: Boolean) {
        // Link transitions count toward transport health, and the linked-peer set is refreshed so
        // onPeerLinked/onPeerUnlinked fire.
        if (up) interferenceDetector.recordLinkUp(transport) else interferenceDetector.recordLinkDown(transport)
        refreshHealth()
        refreshLinks()
    }

    override fun onBandChanged(transport: TransportType, band: Band) {
        interferenceDetector.recordBand(transport, band)
        refreshHealth()
    }

    /** Current health for one transport (read from the live StateFlow snapshot). */
    fun healthOf(transport: TransportType): TransportHealth =
        _health.value[transport] ?: interferenceDetector.health(transport)

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Merges newly-discovered peer info.
     * A peer reachable via multiple transports gets a single entry with the union of all its addresses.
     * Returns true when this peer id was not present before (a genuinely new join).
     */
    @Synchronized
    private fun mergePeer(incoming: Peer): Boolean {
        val existing = _peers.value[incoming.peerId]
        val merged = if (existing == null) {
            incoming
        } else {
            // A blank incoming name must not overwrite a known one.
            existing.copy(
                displayName = incoming.displayName.ifBlank { existing.displayName },
                addresses   = existing.addresses + incoming.addresses,
                lastSeen    = incoming.lastSeen,
                // The peer was just discovered, so it is visible.
                isVisible   = true,
                // Never downgrade a known device kind on a later bare discovery.
                deviceKind  = DeviceKind.merge(existing.deviceKind, incoming.deviceKind),
            )
        }
        _peers.value = _peers.value + (incoming.peerId to merged)
        return existing == null
    }
}
