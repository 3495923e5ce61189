package com.beldarex.mesh.transport.wifidirect

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import com.beldarex.mesh.discovery.DeviceClassifier
import com.beldarex.mesh.identity.NodeIdentityProvider
import com.beldarex.mesh.model.DeviceKind
import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.resilience.BackoffPolicy
import com.beldarex.mesh.resilience.Band
import com.beldarex.mesh.resilience.Bands
import com.beldarex.mesh.transport.BaseTransport
import com.beldarex.mesh.transport.DiscoveryPause
import com.beldarex.mesh.transport.TetheringPolicy

import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wi-Fi Direct transport.
 *
 * Lifecycle:
 *   1. [startDiscovery] acquires the channel, advertises our identity over DNS-SD, registers the
 *      receiver and begins `discoverPeers`.
 *   2. Connection-change events trigger a `requestConnectionInfo`. The Group Owner opens a
 *      [ServerSocket] on [GO_PORT]; the client dials the group owner address on the same port.
 *   3. Every socket speaks a length-prefixed frame protocol; each frame carries the sender's
 *      `peerId`, and the first (empty) frame is a hello that identifies the peer.
 *
 * Permissions: requires `NEARBY_WIFI_DEVICES` on Android 13+, otherwise `ACCESS_FINE_LOCATION`.
 * A missing manager or missing permissions are reported via `setAvailable(false)`.
 */
class WiFiDirectTransport(
    private val context: Context,
    private val identityProvider: NodeIdentityProvider,
    private val scope: CoroutineScope,
    /** Port the group owner listens on and clients dial; [GO_PORT] unless set. */
    private val port: Int = GO_PORT,
) : BaseTransport(TransportType.WIFI_DIRECT) {

    private val manager: WifiP2pManager? =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: WifiP2pReceiver? = null
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    @Volatile private var running = false
    @Volatile private var discoveryPaused = false
    @Volatile private var isGroupOwner = false
    @Volatile private var groupFormed = false
    private var serverSocket: ServerSocket? = null
    private val peerSockets = ConcurrentHashMap<String, Socket>()
    // Real Wi-Fi P2P device-address -> beldarex peerId, learned from DNS-SD identity
    // advertising so Wi-Fi Direct peers aren't mistaken for separate nodes.
    private val macToPeer = ConcurrentHashMap<String, String>()

    /** True while this phone shares its connection (hotspot or tethering). */
    @Volatile var sharingActive = false

    // MAC of the device we last dialed, so the reconnect loop can re-dial it.
    @Volatile
    private var lastDeviceAddress: String? = null
    @Volatile private var reconnectAttempts = 0
    @Volatile private var currentFrequencyMhz = 0
    @Volatile private var currentBand: Band = Band.UNKNOWN
    // Delays between consecutive reconnect attempts.
    private val backoff = BackoffPolicy()

    // Guards the GO-address dial so only one dial loop to the group owner runs at a time.
    private val dialingGroupOwner = AtomicBoolean(false)

    // Single-thread writer so concurrent sends never interleave frames on a socket.
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "wifi-direct-writer").apply { isDaemon = true } }

    // Don't pause while a peer link is up or we're still negotiating one.
    val canPauseDiscovery: Boolean
        get() = DiscoveryPause.shouldPause(hasActiveLinks, System.currentTimeMillis(), holdDiscoveryUntil)

    // End of the "don't pause yet" window — bridges the gap from initiating a connect until
    // the P2P group actually forms (and `peerSockets` becomes non-empty).
    @Volatile private var holdDiscoveryUntil: Long = 0

    /** Mark that the user just initiated a connection, so we never pause mid-handshake. */
    fun holdDiscovery(durationMs: Long = DiscoveryPause.CONNECT_HOLD_MS) {
        holdDiscoveryUntil = System.currentTimeMillis() + durationMs
    }

    /**
     * Stop searching for new peers.
     * Deliberately KEEPS the peer list and the group — a connection that's already
     * established stays usable; only the continuous scan pauses.
     */
    override fun pauseDiscovery() {
        val m = manager ?: return
        if (!running || discoveryPaused) return
        if (!canPauseDiscovery) {
            Log.d(TAG, "Discovery pause refused (active link or connect in progress)")
            return
        }
        discoveryPaused = true
        runCatching { receiver?.let { context.unregisterReceiver(it) } }
        receiver = null
        runCatching { m.stopPeerDiscovery(channel, null) }
        Log.i(TAG, "Wi-Fi Direct discovery paused (peers and group retained)")
    }

    /** Resume searching after a pause. */
    override fun resumeDiscovery() {
        if (!running || !discoveryPaused) return
        discoveryPaused = false
        beginDiscovery()
        Log.i(TAG, "Wi-Fi Direct discovery resumed")
    }

    @SuppressLint("MissingPermission")
    override fun startDiscovery() {
        val m = manager
        if (m == null || !hasRequiredPermissions()) {
            Log.w(TAG, "Wi-Fi Direct unavailable (no manager or permissions)")
            setAvailable(false)
            return
        }
        if (running) {
            // Already initialised — resume continuous searching instead of re-registering.
            resumeDiscovery()
            return
        }
        running = true
        discoveryPaused = false
        holdDiscoveryUntil = 0
        reconnectAttempts = 0
        currentFrequencyMhz = 0
        currentBand = Band.UNKNOWN
        channel = m.initialize(context, Looper.getMainLooper()) {}
        advertiseIdentity()
        beginDiscovery()
    }

    /**
     * (Re)start the peer scan: register the broadcast receiver if it isn't registered yet
     * and kick `discoverPeers`. Used for the initial start and to resume after a pause.
     */
    private fun beginDiscovery() {
        val m = manager ?: return
        if (receiver == null) {
            val r = WifiP2pReceiver(
                { requestPeers() },
                { onConnectionChanged() },
                { enabled -> setAvailable(enabled) },
            )
            receiver = r
            ContextCompat.registerReceiver(context, r, intentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        m.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Log.i(TAG, "Wi-Fi Direct discovery started")
                setAvailable(true)
                discoverIdentities()
            }
            override fun onFailure(reason: Int) {
                Log.w(TAG, "discoverPeers failed: $reason")
                // P2P not supported on this hardware.
                if (reason == WifiP2pManager.P2P_UNSUPPORTED) setAvailable(false)
            }
        })
    }

    override fun stopDiscovery() {
        if (!running) return
        running = false
        discoveryPaused = false
        holdDiscoveryUntil = 0
        try {
            receiver?.let { context.unregisterReceiver(it) }
            manager?.clearLocalServices(channel, null)
            manager?.clearServiceRequests(channel, null)
            manager?.removeGroup(channel, null)
            serverSocket?.close()
        } catch (t: Throwable) { Log.w(TAG, "Error stopping Wi-Fi Direct", t) }
        // The next start initialises a new channel; this one is done with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) runCatching { channel?.close() }
        receiver = null
        peerSockets.values.forEach { runCatching { it.close() } }
        peerSockets.clear()
        serverSocket = null
        peers.clear()
        macToPeer.clear()
        groupFormed = false
        setAvailable(false)
        Log.i(TAG, "Wi-Fi Direct transport stopped")
    }

    override fun send(peerId: String, payload: ByteArray): Boolean {
        val socket = peerSockets[peerId]
        val ok = if (socket == null || socket.isClosed) {
            false
        } else {
            // Serialise writes through one thread, and treat a stalled/broken socket as a
            // failed delivery so a send never hangs.
            try {
                writer.submit<Boolean> {
                    try {
                        if (socket.isClosed) false else {
                            writeFrame(socket, identityProvider.identity.peerId, payload)
                            true
                        }
                    } catch (t: Throwable) {
                        Log.w(TAG, "send failed to $peerId", t)
                        dropSocket(socket)
                        false
                    }
                }.get(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (t: Throwable) {
                Log.w(TAG, "send failed to $peerId", t)
                // Shutting the output fails a write stalled past the timeout (close would wait for
                // the writer's lock on the socket), which frees the writer and drops the socket there.
                runCatching { socket.shutdownOutput() }
                false
            }
        }
        reportDelivery(ok)
        return ok
    }

    /** True if at least one Wi-Fi Direct socket is open right now. */
    val hasActiveLinks: Boolean
        get() = peerSockets.isNotEmpty()

    private fun dropSocket(socket: Socket) {
        peerSockets.entries.removeIf { it.value === socket }
        runCatching { socket.close() }
    }

    @SuppressLint("MissingPermission")
    override fun startScan(timeoutMillis: Long) {
        if (!running) startDiscovery()
        if (!running) return
        val m = manager ?: return
        m.stopPeerDiscovery(channel, null)
        m.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Log.i(TAG, "Wi-Fi Direct rescan started")
                discoverIdentities()
            }
            override fun onFailure(reason: Int) { Log.w(TAG, "rescan failed: $reason") }
        })
    }

    @SuppressLint("MissingPermission")
    override fun connect(peerId: String): Boolean {
        val peer = peers[peerId] ?: return false
        val address = peer.addresses[TransportType.WIFI_DIRECT] ?: return false
        // Shield the link from an unwanted auto-pause while negotiation is in flight.
        holdDiscovery()
        connectToDevice(address)
        return true
    }

    // --- Forwarding hooks ---

    override fun broadcast(payload: ByteArray, exceptPeerId: String?): Boolean {
        val targets = peerSockets.keys.toList()
        var sent = 0
        for (peerId in targets) {
            if (peerId == exceptPeerId) continue
            if (send(peerId, payload)) sent++
        }
        return sent > 0
    }

    override fun linkedPeerIds(): Set<String> = peerSockets.keys.toSet()

    // --- Reconnect ---

    /**
     * Bring the group back with backoff after a drop or failed connect.
     * The P2P group is only torn down (renegotiated) when the band looks crowded after
     * repeated attempts.
     */
    private fun scheduleReconnect() {
        if (!running) return
        val attempt = reconnectAttempts++
        val renegotiate = attempt >= JAM_PRESSURE_ATTEMPTS && currentBand.isCrowded
        val delayMs = if (renegotiate) backoff.delayForJam(attempt) else backoff.delayFor(attempt)
        Log.i(TAG, "Reconnect #$attempt in ${delayMs}ms (band=$currentBand, renegotiate=$renegotiate)")
        scope.launch {
            delay(delayMs)
            if (!running) return@launch
            if (renegotiate) renegotiateGroup()
            lastDeviceAddress?.let { connectToDevice(it) }
        }
    }

    /** Remove the current group so the next negotiation can pick a different band. */
    @SuppressLint("MissingPermission")
    private fun renegotiateGroup() {
        Log.i(TAG, "Tearing down P2P group to renegotiate the band")
        closeAllSockets()
        runCatching { manager?.removeGroup(channel, null) }
        currentFrequencyMhz = 0
        currentBand = Band.UNKNOWN
    }

    /** Read the formed group's frequency so we can classify and report the band in use. */
    @SuppressLint("MissingPermission")
    private fun requestGroupFrequency() {
        val m = manager ?: return
        m.requestGroupInfo(channel) { group ->
            val freq = group?.frequency ?: 0
            if (freq <= 0) return@requestGroupInfo
            currentFrequencyMhz = freq
            val band = Bands.fromFrequencyMhz(freq)
            currentBand = band
            Log.i(TAG, "P2P group operating at ${freq}MHz ($band)")
            reportBand(band)
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestPeers() {
        val m = manager ?: return
        m.requestPeers(channel) { list ->
            val currentMacs = list.deviceList.map { it.deviceAddress }.toSet()
            // Drop resolved peers whose device disappeared from the scan and that have no
            // open socket.
            macToPeer.entries.toList().forEach { (mac, pid) ->
                if (mac !in currentMacs && !peerSockets.containsKey(pid)) removePeer(pid)
            }
            list.deviceList.forEach { device ->
                val pid = macToPeer[device.deviceAddress]
                if (pid != null) {
                    // Known identity: make sure it's listed under its peerId.
                    if (!peers.containsKey(pid)) putPeer(beldarexPeer(pid, device))
                } else {
                    val kind = DeviceClassifier.classify(device.deviceName, device.primaryDeviceType)
                    putPeer(Peer(
                        peerId = device.deviceAddress,
                        displayName = device.deviceName ?: device.deviceAddress,
                        addresses = mapOf(TransportType.WIFI_DIRECT to device.deviceAddress),
                        deviceKind = kind,
                    ))
                }
            }
        }
    }

    // --- Beldarex identity over DNS-SD, so Wi-Fi Direct peers report their real peerId ---

    /** Advertise our beldarex peerId as a DNS-SD TXT record and listen for others. */
    @SuppressLint("MissingPermission")
    private fun advertiseIdentity() {
        val m = manager ?: return
        val myId = identityProvider.identity.peerId
        val service = WifiP2pDnsSdServiceInfo.newInstance(SERVICE_INSTANCE, SERVICE_TYPE, mapOf(TXT_PEER_ID to myId))
        m.setDnsSdResponseListeners(channel, null) { fullDomain, txt, device ->
            if (fullDomain?.contains(SERVICE_TYPE) != true) return@setDnsSdResponseListeners
            val pid = txt?.get(TXT_PEER_ID) ?: return@setDnsSdResponseListeners
            onIdentityAdvertised(device, pid)
        }
        val afterClear = object : WifiP2pManager.ActionListener {
            override fun onSuccess() { m.addLocalService(channel, service, null) }
            override fun onFailure(reason: Int) { m.addLocalService(channel, service, null) }
        }
        // Clear any previous advertisement first, then register the current identity.
        m.clearLocalServices(channel, afterClear)
        m.addServiceRequest(channel, WifiP2pDnsSdServiceRequest.newInstance(SERVICE_TYPE), null)
    }

    @SuppressLint("MissingPermission")
    private fun discoverIdentities() {
        manager?.discoverServices(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { /* service responses arrive via the listeners */ }
            override fun onFailure(reason: Int) { Log.w(TAG, "discoverServices failed: $reason") }
        })
    }

    private fun onIdentityAdvertised(device: WifiP2pDevice?, peerId: String) {
        val mac = device?.deviceAddress ?: return
        // Only accept a well-formed beldarex identity, and never our own.
        if (!PEER_ID_PATTERN.matches(peerId) || peerId == identityProvider.identity.peerId) return
        macToPeer[mac] = peerId
        // If we already registered this MAC as a raw peer, swap it for the beldarex id.
        if (peers.containsKey(mac)) {
            removePeer(mac)
            reportPeerIdResolved(mac, peerId)
        }
        if (peers.containsKey(peerId)) return
        putPeer(beldarexPeer(peerId, device))
    }

    private fun beldarexPeer(peerId: String, device: WifiP2pDevice): Peer = Peer(
        peerId = peerId,
        displayName = device.deviceName?.takeIf { it.isNotBlank() } ?: peerId.take(8),
        addresses = mapOf(TransportType.WIFI_DIRECT to device.deviceAddress),
        deviceKind = DeviceKind.MESH_NODE,
    )

    @SuppressLint("MissingPermission")
    private fun onConnectionChanged() {
        val m = manager ?: return
        m.requestConnectionInfo(channel) { info ->
            isGroupOwner = info.isGroupOwner
            groupFormed = info.groupFormed
            if (info.groupFormed) {
                reconnectAttempts = 0
                reportLinkUp()
                requestGroupFrequency()
                if (info.isGroupOwner) startServer()
                else connectToGroupOwner(info)
            } else {
                closeAllSockets()
                reportLinkDown()
                scheduleReconnect()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun connect(device: WifiP2pDevice) {
        val m = manager ?: return
        lastDeviceAddress = device.deviceAddress
        holdDiscovery() // shield from auto-pause while negotiating
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            wps.setup = WpsInfo.PBC
        }
        // Stop the peer scan first, then dial whether or not stopping succeeded. A failed
        // connect is reported, restarts discovery and routes to scheduleReconnect, which
        // backs off between attempts.
        val doConnect = object : WifiP2pManager.ActionListener {
            override fun onSuccess() { Log.i(TAG, "connect initiated to ${device.deviceAddress}") }
            override fun onFailure(reason: Int) {
                Log.w(TAG, "connect failed: $reason")
                reportDelivery(false)
                reportConnectFailed(peerIdOf(device.deviceAddress), failureText(reason))
                // Make sure discovery is running again so the peer stays visible and the
                // next reconnect attempt has something to act on.
                if (running) beginDiscovery()
                scheduleReconnect()
            }
        }
        val stopped = object : WifiP2pManager.ActionListener {
            override fun onSuccess() { m.connect(channel, config, doConnect) }
            override fun onFailure(reason: Int) { m.connect(channel, config, doConnect) }
        }
        // Force discovery off before dialing.
        m.stopPeerDiscovery(channel, stopped)
    }

    /**
     * Connect to the device with [deviceAddress] (the Wi-Fi Direct MAC) if it is still in
     * the current peer list; otherwise report the connect as failed.
     */
    @SuppressLint("MissingPermission")
    fun connectToDevice(deviceAddress: String) {
        val m = manager ?: return
        m.requestPeers(channel) { list ->
            val device = list.deviceList.firstOrNull { it.deviceAddress == deviceAddress }
            if (device != null) connect(device)
            else reportConnectFailed(peerIdOf(deviceAddress), "the device is no longer in range")
        }
    }

    /** The peer id learned for the device at [mac], or the MAC itself for a peer not yet resolved. */
    private fun peerIdOf(mac: String): String = macToPeer[mac] ?: mac

    /** Failure reason in words people can act on, instead of the raw Wi-Fi P2P error code. */
    private fun failureText(reason: Int): String = when {
        sharingActive -> TetheringPolicy.CONNECT_FAILURE
        reason == WifiP2pManager.BUSY -> "Wi-Fi Direct is busy"
        reason == WifiP2pManager.P2P_UNSUPPORTED -> "Wi-Fi Direct is not supported"
        else -> "Wi-Fi Direct error $reason"
    }

    private fun startServer() {
        if (serverSocket != null) return
        executor.execute {
            try {
                val server = ServerSocket(port)
                serverSocket = server
                Log.i(TAG, "GO server socket listening on $port")
                while (running) {
                    val client = server.accept()
                    executor.execute {
                        sendHello(client)
                        readLoop(client)
                    }
                }
            } catch (t: Throwable) {
                if (running) Log.w(TAG, "server socket error", t)
            }
        }
    }

    private fun connectToGroupOwner(info: WifiP2pInfo) {
        if (peerSockets.isNotEmpty()) return // already connected
        // Only one dial loop at a time — guards against stacked GO-address retry threads.
        if (!dialingGroupOwner.compareAndSet(false, true)) return
        val host = info.groupOwnerAddress?.hostAddress ?: "192.168.49.1"
        executor.execute {
            var socket: Socket? = null
            try {
                for (attempt in 0 until GO_DIAL_ATTEMPTS) {
                    if (!running || !groupFormed) return@execute
                    val candidate = Socket()
                    try {
                        candidate.connect(InetSocketAddress(host, port), TIMEOUT_MS)
                        socket = candidate
                        break
                    } catch (t: Throwable) {
                        runCatching { candidate.close() }
                        Log.w(TAG, "client connect to $host failed (attempt ${attempt + 1}/$GO_DIAL_ATTEMPTS)", t)
                        if (attempt < GO_DIAL_ATTEMPTS - 1) Thread.sleep(GO_DIAL_RETRY_MS)
                    }
                }
            } finally {
                dialingGroupOwner.set(false)
            }
            val client = socket
            if (client == null) {
                // Gave up: report the failure against the peer we last dialed.
                lastDeviceAddress?.let {
                    reportConnectFailed(peerIdOf(it), "the other phone did not answer over Wi-Fi Direct")
                }
                return@execute
            }
            sendHello(client)
            readLoop(client)
        }
    }

    private fun readLoop(socket: Socket) {
        try {
            socket.tcpNoDelay = true // no Nagle delay for small frames
            val input = DataInputStream(socket.getInputStream().buffered())
            while (running && !socket.isClosed) {
                val frame = readFrame(input) ?: break
                val (fromPeerId, payload) = frame
                val existing = peerSockets[fromPeerId]
                if (existing !== socket) {
                    // This socket now identifies as fromPeerId: unbind it from any other id
                    // and register it for this peer.
                    peerSockets.entries.removeIf { it.value === socket && it.key != fromPeerId }
                    peerSockets[fromPeerId] = socket
                    // Resolve the Wi-Fi Direct MAC we dialed to this identity (first binding
                    // only), so the MAC placeholder merges into the peer instead of showing both.
                    val placeholder = lastDeviceAddress?.takeIf {
                        it != fromPeerId && macToPeer.putIfAbsent(it, fromPeerId) == null
                    }
                    if (placeholder != null) {
                        runCatching { removePeer(placeholder) }
                    }
                    val address = macToPeer.entries.firstOrNull { it.value == fromPeerId }?.key
                        ?: fromPeerId
                    putPeer(Peer(
                        peerId = fromPeerId,
                        displayName = fromPeerId.take(8),
                        addresses = mapOf(TransportType.WIFI_DIRECT to address),
                        deviceKind = DeviceKind.MESH_NODE,
                    ))
                    if (placeholder != null) reportPeerIdResolved(placeholder, fromPeerId)
                    reportLinkUp()
                }
                if (payload.isNotEmpty()) deliver(fromPeerId, payload)
            }
        } catch (t: Throwable) {
            if (running) Log.w(TAG, "read loop ended", t)
        } finally {
            val wasRunning = running
            dropSocket(socket)
            if (wasRunning) {
                reportLinkDown()
                scheduleReconnect()
            }
        }
    }

    private fun sendHello(socket: Socket) {
        // A failed hello (broken socket / mid-write drop) must not abort the accept/dial
        // thread — the read loop still needs to run (or clean up) for this socket.
        try {
            writeFrame(socket, identityProvider.identity.peerId, ByteArray(0))
        } catch (t: Throwable) {
            Log.w(TAG, "hello failed", t)
            runCatching { socket.close() }
        }
    }

    // Frame: [4 bytes payloadLen][4 bytes idLen][peerId][payload]
    private fun writeFrame(socket: Socket, fromPeerId: String, payload: ByteArray) {
        val idBytes = fromPeerId.toByteArray(Charsets.UTF_8)
        val buf = ByteBuffer.allocate(8 + idBytes.size + payload.size)
        buf.putInt(payload.size)
        buf.putInt(idBytes.size)
        buf.put(idBytes)
        buf.put(payload)
        synchronized(socket) {
            socket.getOutputStream().write(buf.array())
            socket.getOutputStream().flush()
        }
    }

    private fun readFrame(input: DataInputStream): Pair<String, ByteArray>? {
        val payloadLen = try {
            input.readInt()
        } catch (_: Exception) {
            return null
        }
        val idLen = input.readInt()
        // Reject a corrupt/hostile header before allocating from it.
        if (payloadLen < 0 || idLen < 0 || idLen > MAX_ID_LEN || payloadLen > MAX_PAYLOAD) return null
        val idBytes = ByteArray(idLen)
        input.readFully(idBytes)
        val payload = ByteArray(payloadLen)
        input.readFully(payload)
        return String(idBytes, Charsets.UTF_8) to payload
    }

    private fun closeAllSockets() {
        peerSockets.values.forEach { runCatching { it.close() } }
        peerSockets.clear()
    }

    // --- Helpers ---

    private fun intentFilter(): IntentFilter = IntentFilter().apply {
        addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
    }

    private fun hasRequiredPermissions(): Boolean {
        val perms = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
            } else {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        return perms.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    companion object {
        private const val TAG = "WiFiDirectTransport"
        private const val GO_PORT = 8988
        private const val TIMEOUT_MS = 10_000
        // Client-side dial to the Group Owner: the GO may not be accepting yet, so retry
        // with a short delay.
        private const val GO_DIAL_ATTEMPTS = 5
        private const val GO_DIAL_RETRY_MS = 1_000L
        private const val WRITE_TIMEOUT_MS = 10_000L // max wait for a send before failing
        // Reconnect attempts after which a crowded band triggers a group renegotiation.
        private const val JAM_PRESSURE_ATTEMPTS = 3
        // Malicious-input guards on the frame header. Peer IDs are 64 hex characters.
        private const val MAX_ID_LEN = 128
        private const val MAX_PAYLOAD = 8 * 1024 * 1024
        private val PEER_ID_PATTERN = Regex("^[0-9a-f]{64}\$")

        // DNS-SD service used to exchange beldarex peer identities.
        private const val SERVICE_INSTANCE = "beldarex"
        private const val SERVICE_TYPE = "_beldarex._tcp"
        private const val TXT_PEER_ID = "id"
    }
}
