/*
 * Discovers mesh peers over Wi-Fi Aware and carries their messages on TCP sockets opened across
 * per-peer Aware data paths. startDiscovery attaches, and the attach callback starts a publish
 * session, which advertises the local peer id, and a subscribe session, which records each
 * discovered peer's handle and calls requestLink. The side with the smaller id messages the
 * publisher and requests an initiator data path that dials port 8987. The publisher answers with a
 * responder data path and serves that port on the path's IPv6 address. Sockets live in peerSockets
 * keyed by peer id, are written through one writer thread and are read by one read loop each.
 */
package com.beldarex.mesh.transport.wifiaware

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.beldarex.mesh.identity.NodeIdentityProvider
import com.beldarex.mesh.model.DeviceKind
import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.transport.BaseTransport

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

/**
 * Wi-Fi Aware transport: link setup via DISCOVERY, data delivered over the
 * resulting NETWORK. Once a Wi-Fi Aware network exists (data path), peer
 * traffic flows over plain TCP sockets to the peer address taken from
 * [WifiAwareNetworkInfo].
 */
class WifiAwareTransport(
    private val context: Context,
    private val identityProvider: NodeIdentityProvider,
    private val scope: CoroutineScope,
) : BaseTransport(TransportType.WIFI_AWARE) {

    /**
     * Bounds and timeouts: MAX_ID_LEN and MAX_PAYLOAD (8 * 1024 * 1024 = 8,388,608 bytes) limit
     * the lengths readFrame accepts. CONNECT_TIMEOUT_MS bounds the TCP connect, WRITE_TIMEOUT_MS
     * bounds how long send waits for the writer, and NDP_TIMEOUT_MS is the requestNetwork timeout.
     */
    companion object {
        private const val TAG = "WifiAwareTransport"
        private const val MAX_ID_LEN = 128
        private const val MAX_PAYLOAD = 8 * 1024 * 1024
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val WRITE_TIMEOUT_MS = 10_000L
        private const val NDP_TIMEOUT_MS = 15_000L
    }

    /**
     * Null when the system has no Wi-Fi Aware service; startDiscovery then marks the transport
     * unavailable and does nothing else.
     */
    private val manager: WifiAwareManager? =
        context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
    /**
     * Attach, publish, subscribe and message callbacks are delivered on the main looper through
     * this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Volatile because the accept loop and read loops on executor threads read it while start,
     * stop and the attach callbacks change it.
     */
    @Volatile private var running = false
    /**
     * Set from callbacks and cleared by stopDiscovery; requestLink and respondToDataPath give up
     * while the session they need is still null.
     */
    private var awareSession: WifiAwareSession? = null
    private var publishSession: PublishDiscoverySession? = null
    private var subscribeSession: SubscribeDiscoverySession? = null
    private var serverSocket: ServerSocket? = null

    /** peerId -> discovered PeerHandle (for messaging / NDP setup) */
    private val peerHandles = ConcurrentHashMap<String, PeerHandle>()
    /** peerId -> open socket (post-NDP) */
    internal val peerSockets = ConcurrentHashMap<String, Socket>()
    /** active NDP network callbacks keyed by peerId */
    internal val ndpCallbacks = ConcurrentHashMap<String, ConnectivityManager.NetworkCallback>()
    /** peers with an in-flight dial, so duplicate capability callbacks don't dial twice */
    internal val dialing = ConcurrentHashMap.newKeySet<String>()

    /**
     * Cached pool running the accept loop, one handler per inbound socket, one read loop per link
     * and each outbound dial; every blocking task holds its thread until it ends.
     */
    internal val executor = Executors.newCachedThreadPool()
    /**
     * A single daemon thread serialises every send, so payload writes run one at a time and send
     * can bound each with a timeout on the returned future.
     */
    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "wifi-aware-writer").apply { isDaemon = true }
    }

    private val connectivity: ConnectivityManager? =
        context.getSystemService(ConnectivityManager::class.java)

    /**
     * Returns immediately while running. running is set before attach so onAttached keeps the
     * session, and it is reset if attach throws so a later call can retry. Availability becomes
     * true only in onAttached.
     */
    override fun startDiscovery() {
        if (running) return
        val m = manager
        if (m == null) {
            Log.w(TAG, "Wi-Fi Aware unavailable (no manager)")
            setAvailable(false); return
        }
        if (!featuresAvailable(m) || !hasPermission()) {
            Log.w(TAG, "Wi-Fi Aware unavailable (feature or permission)")
            setAvailable(false); return
        }
        running = true
        try {
            m.attach(attachCallback, handler)
        } catch (t: Throwable) {
            Log.w(TAG, "Wi-Fi Aware attach threw", t)
            running = false
            setAvailable(false)
        }
    }

    /**
     * running goes false first, so the accept loop ends without logging the close, and a late
     * onAttached closes its session. peerSockets is cleared while read loops may still be ending,
     * so their remove(peerId, sock) fails and they report no second link-down.
     */
    override fun stopDiscovery() {
        if (!running) return
        running = false
        runCatching {
            publishSession?.close(); subscribeSession?.close(); awareSession?.close()
            serverSocket?.close()
        }
        publishSession = null; subscribeSession = null; awareSession = null
        serverSocket = null
        peerSockets.values.forEach { runCatching { it.close() } }
        peerSockets.clear()
        // Unregistering each callback releases the data path network it requested.
        ndpCallbacks.values.forEach { runCatching { connectivity?.unregisterNetworkCallback(it) } }
        ndpCallbacks.clear()
        peerHandles.clear()
        peers.clear()
        setAvailable(false)
        Log.i(TAG, "Wi-Fi Aware transport stopped")
    }

    /**
     * Both the device feature and the manager's current availability must hold; Aware can be
     * present but currently unavailable.
     */
    private fun featuresAvailable(m: WifiAwareManager): Boolean {
        val sysFeature = context.packageManager.hasSystemFeature(
            PackageManager.FEATURE_WIFI_AWARE,
        )
        return sysFeature && m.isAvailable
    }

    /**
     * Android 13 (TIRAMISU) and later check NEARBY_WIFI_DEVICES; earlier releases check fine
     * location.
     */
    private fun hasPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.NEARBY_WIFI_DEVICES,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private val attachCallback = object : AttachCallback() {
        // A session that arrives after stopDiscovery is closed rather than kept, so a late attach
        // cannot revive the transport.
        override fun onAttached(session: WifiAwareSession) {
            if (!running) { runCatching { session.close() }; return }
            awareSession = session
            Log.i(TAG, "Wi-Fi Aware attached")
            // Availability is reported right after both sessions are requested, before either has
            // confirmed starting.
            publishService(session)
            subscribeService(session)
            setAvailable(true)
        }
        override fun onAttachFailed() {
            Log.w(TAG, "Wi-Fi Aware attach failed")
            // Clearing running lets a later startDiscovery attach again.
            running = false
            setAvailable(false)
        }
    }

    @Suppress("MissingPermission")
    private fun publishService(session: WifiAwareSession) {
        // Puts the encoded local peer id in the service-specific info, which subscribers decode in
        // onServiceDiscovered.
        val cfg = PublishConfig.Builder()
            .setServiceName("com.beldarex.mesh.aware")
            .setServiceSpecificInfo(AwarePeerId.encode(identityProvider.identity.peerId))
            .build()
        session.publish(cfg, object : DiscoverySessionCallback() {
            override fun onPublishStarted(s: PublishDiscoverySession) {
                publishSession = s
                Log.i(TAG, "Wi-Fi Aware publishing")
            }
            override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray?) {
                // Follow-up messages carry the sender's encoded id, which requestLink sends before
                // requesting its data path. Undecodable messages and our own id are ignored.
                val peerId = AwarePeerId.decode(message) ?: return
                if (peerId == identityProvider.identity.peerId) return
                // Responder side: we need to respond to a data path request.
                respondToDataPath(peerId, peerHandle)
            }
            override fun onSessionConfigFailed() { Log.w(TAG, "Wi-Fi Aware publish failed") }
        }, handler)
    }

    @Suppress("MissingPermission")
    private fun subscribeService(session: WifiAwareSession) {
        // No match filter is set, so every publisher of this service name is reported.
        val cfg = SubscribeConfig.Builder().setServiceName("com.beldarex.mesh.aware").build()
        session.subscribe(cfg, object : DiscoverySessionCallback() {
            override fun onSubscribeStarted(s: SubscribeDiscoverySession) {
                subscribeSession = s
                Log.i(TAG, "Wi-Fi Aware subscribing")
            }
            override fun onServiceDiscovered(
                peerHandle: PeerHandle, serviceSpecificInfo: ByteArray?,
                matchFilter: MutableList<ByteArray>?,
            ) {
                // The same peer may be discovered again: the handle is replaced with the latest,
                // putPeer runs again, and requestLink returns early once a socket or callback
                // exists.
                val peerId = AwarePeerId.decode(serviceSpecificInfo) ?: return
                if (peerId == identityProvider.identity.peerId) return
                peerHandles[peerId] = peerHandle
                // The display name is the first 8 characters of the id, and the transport address
                // is the id itself.
                putPeer(Peer(peerId, peerId.take(8),
                    mapOf(TransportType.WIFI_AWARE to peerId), deviceKind = DeviceKind.MESH_NODE))
                Log.i(TAG, "Wi-Fi Aware discovered ${peerId.take(8)}")
                // Tie-breaker: only the lexicographically smaller peerId initiates.
                requestLink(peerId)
            }
            override fun onSessionConfigFailed() { Log.w(TAG, "Wi-Fi Aware subscribe failed") }
        }, handler)
    }

    /** Listen on [address], the Aware data path's own, so no other network the phone is on reaches the port. */
    private fun startServer(address: InetAddress) {
        // Only one server runs at a time; another data path's address is ignored until onLost
        // clears serverSocket.
        if (serverSocket != null) return
        executor.execute {
            try {
                // Port 8987 with backlog 50: the same port the responder puts in its specifier and
                // the initiator dials.
                val server = ServerSocket(8987, 50, address)
                serverSocket = server
                // Ends when stopDiscovery or onLost closes the server, which makes accept throw;
                // that throw is logged only while running.
                while (running && !server.isClosed) {
                    val sock = server.accept()
                    // Each accepted socket gets its own thread, so a slow hello does not hold up
                    // accept.
                    executor.execute { handleInbound(sock) }
                }
            } catch (t: Throwable) {
                if (running) Log.w(TAG, "Wi-Fi Aware server stopped", t)
            }
        }
    }

    /** Initiate NDP to a discovered peer. Initiator = smaller peerId side. */
    @Suppress("MissingPermission")
    @SuppressLint("MissingPermission")
    private fun requestLink(peerId: String): Boolean {
        // Returns true when a link or request already exists, so callers treat it as in progress.
        // Example: with ids "a1" and "b2", the "a1" side passes the check below and initiates,
        // while the "b2" side returns false and waits for the message.
        if (peerSockets.containsKey(peerId)) return true
        if (ndpCallbacks.containsKey(peerId)) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val mine = identityProvider.identity.peerId
        if (mine >= peerId) return false
        // Needs the subscribe session and a handle from onServiceDiscovered; a peer known only
        // through publish messages is not dialled from here.
        val session = subscribeSession ?: return false
        val handle = peerHandles[peerId] ?: return false
        return try {
            // Sending our id first triggers respondToDataPath in the publisher's
            // onMessageReceived, so both ends request matching data paths.
            session.sendMessage(handle, 0, AwarePeerId.encode(mine))
            val spec = WifiAwareNetworkSpecifier.Builder(session, handle)
                .setPskPassphrase(dataPathPassphrase())
                .build()
            requestDataPath(peerId, spec, true)
        } catch (t: Throwable) {
            Log.w(TAG, "NDP initiate failed for $peerId", t)
            false
        }
    }

    @Suppress("MissingPermission")
    @SuppressLint("MissingPermission")
    private fun respondToDataPath(peerId: String, handle: PeerHandle) {
        // Builds the responder specifier from the publish session with the same passphrase and
        // port 8987. dialPeer false makes this side serve instead of dial.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (ndpCallbacks.containsKey(peerId)) return
        val session = publishSession ?: return
        try {
            val spec = WifiAwareNetworkSpecifier.Builder(session, handle)
                .setPskPassphrase(dataPathPassphrase())
                .setPort(8987)
                .build()
            requestDataPath(peerId, spec, false)
        } catch (t: Throwable) {
            Log.w(TAG, "NDP respond failed for $peerId", t)
        }
    }

    /**
     * Registers cb before requesting, so concurrent requestLink or respondToDataPath calls see it.
     * If the request throws, cb is removed only if it is still this peer's entry.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun requestDataPath(
        peerId: String, specifier: WifiAwareNetworkSpecifier, dialPeer: Boolean,
    ): Boolean {
        val cm = connectivity ?: return false
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(specifier)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network, caps: NetworkCapabilities,
            ) {
                // Only the initiator dials. Capability callbacks can repeat, and the socket check
                // plus the dialing set prevent a second connect.
                if (!dialPeer) return
                if (peerSockets.containsKey(peerId)) return
                val transportInfo = caps.getTransportInfo() as? WifiAwareNetworkInfo
                // Callbacks without the peer's IPv6 address return without dialing; a later
                // callback carrying it dials.
                val peerIpv6 = transportInfo?.peerIpv6Addr ?: return
                if (!dialing.add(peerId)) return
                // Connect out on the data path network.
                executor.execute {
                    try { connectOverNetwork(network, peerIpv6, peerId) }
                    finally { dialing.remove(peerId) }
                }
            }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                // The responder serves its peer on the data path's interface (IPv6 link-local).
                if (dialPeer) return
                // Binds the server to the first IPv6 address on the data path's interface. If
                // there is none yet, a later link-property change retries.
                lp.interfaceName?.let { NetworkInterface.getByName(it) }?.inetAddresses?.toList()
                    ?.firstOrNull { it is Inet6Address }?.let { startServer(it) }
            }
            override fun onUnavailable() {
                // Fires when the request fails or passes NDP_TIMEOUT_MS. The two-argument remove
                // leaves a newer callback for the same peer in place.
                ndpCallbacks.remove(peerId, this)
            }
            override fun onLost(network: Network) {
                // Clears this path's callback, server and socket, then reports link-down. Closing
                // the socket ends its read loop, whose remove then fails, so link-down is reported
                // once.
                ndpCallbacks.remove(peerId, this)
                runCatching { connectivity?.unregisterNetworkCallback(this) }
                // The address served goes with the data path; the next one serves its own.
                if (!dialPeer) serverSocket?.let { serverSocket = null; runCatching { it.close() } }
                peerSockets.remove(peerId)?.let { runCatching { it.close() } }
                reportLinkDown()
            }
        }
        ndpCallbacks[peerId] = cb
        return try {
            // 15,000 ms converts to Int exactly.
            cm.requestNetwork(request, cb, NDP_TIMEOUT_MS.toInt())
            true
        } catch (t: Throwable) {
            ndpCallbacks.remove(peerId, cb)
            Log.w(TAG, "NDP request failed for $peerId", t)
            false
        }
    }

    /**
     * Called when a socket ends, so ndpCallbacks no longer holds the peer and the next requestLink
     * builds a new data path.
     */
    private fun releaseDataPath(peerId: String) {
        ndpCallbacks.remove(peerId)?.let {
            runCatching { connectivity?.unregisterNetworkCallback(it) }
        }
    }

    /**
     * Initiator and responder both pass this value, and it must match on both ends for the data
     * path to form.
     */
    private fun dataPathPassphrase(): String {
        return "beldarex-mesh-aware"
    }

    @Suppress("MissingPermission")
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectOverNetwork(network: Network, peerAddress: Inet6Address, peerId: String) {
        // created lets the catch close a socket that failed during setup or connect.
        var created: Socket? = null
        try {
            // The network's socket factory routes the connection over this Aware data path rather
            // than the phone's default network.
            val socket = network.socketFactory.createSocket().also { created = it }
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(peerAddress, 8987), CONNECT_TIMEOUT_MS)
            // Registered before the hello, so a send can overlap it; writeFrame locks the socket,
            // so the two frames do not interleave.
            peerSockets[peerId] = socket
            // The hello is the first frame that handleInbound on the serving side reads to learn
            // our id.
            sendHello(socket)
            executor.execute { readLoop(peerId, socket) }
            reportLinkUp()
        } catch (t: Throwable) {
            Log.w(TAG, "NDP connect failed to $peerId", t)
            runCatching { created?.close() }
        }
    }

    override fun send(peerId: String, payload: ByteArray): Boolean {
        // With no open socket, send starts a link attempt and fails at once; the caller must retry
        // after link-up.
        val sock = peerSockets[peerId]
        if (sock == null || sock.isClosed) {
            // Try establishing a link.
            requestLink(peerId)
            reportDelivery(false)
            return false
        }
        val ok = try {
            // The caller waits up to 10,000 ms, including time queued behind earlier writes on the
            // single writer.
            writer.submit<Boolean> {
                try {
                    writeFrame(sock, identityProvider.identity.peerId, payload); true
                } catch (t: Throwable) {
                    Log.w(TAG, "send failed to $peerId", t); dropSocket(peerId, sock); false
                }
            }.get(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            // Shutting the output fails a write stalled past the timeout (close would wait for the
            // writer's lock on the socket), which frees the single writer and drops the socket there.
            Log.w(TAG, "send failed to $peerId", t); runCatching { sock.shutdownOutput() }; false
        }
        // Every call reports exactly one delivery result, timeouts included.
        reportDelivery(ok)
        return ok
    }

    override fun broadcast(payload: ByteArray, exceptPeerId: String?): Boolean {
        // Iterates a snapshot of the keys because send can remove sockets meanwhile. Example:
        // three linked peers, one excluded and one failing, gives a count of 1 and true.
        val delivered = peerSockets.keys.toList().count {
            it != exceptPeerId && send(it, payload)
        }
        return delivered > 0
    }

    /**
     * Only peers with a socket count as linked; discovered peers and forming data paths do not.
     */
    override fun linkedPeerIds(): Set<String> = peerSockets.keys.toSet()

    override fun connect(peerId: String): Boolean = requestLink(peerId)

    private fun dropSocket(peerId: String, sock: Socket) {
        // The two-argument remove drops the entry only if it still maps to this socket, so a newer
        // socket for the peer survives.
        peerSockets.remove(peerId, sock)
        runCatching { sock.close() }
        releaseDataPath(peerId)
        reportLinkDown()
    }

    private fun handleInbound(sock: Socket) {
        try {
            val input = DataInputStream(BufferedInputStream(sock.getInputStream()))
            // The first frame is the hello: its id names the peer, and its empty payload is
            // discarded.
            val hello = readFrame(input) ?: run { runCatching { sock.close() }; return }
            val peerId = hello.first
            if (peerId == identityProvider.identity.peerId) {
                runCatching { sock.close() }; return
            }
            sock.tcpNoDelay = true
            peerSockets[peerId] = sock
            reportLinkUp()
            // Passes on the same buffered stream, so bytes buffered after the hello are not lost.
            readLoop(peerId, sock, input)
        } catch (t: Throwable) {
            Log.w(TAG, "inbound Wi-Fi Aware socket ended", t)
            runCatching { sock.close() }
        }
    }

    /**
     * Delivers each frame as its own sender id and payload. It stops at end of stream, a rejected
     * length, stopDiscovery or a closed socket.
     */
    private fun readLoop(
        peerId: String, sock: Socket, existing: DataInputStream? = null,
    ) {
        try {
            val input = existing ?: DataInputStream(BufferedInputStream(sock.getInputStream()))
            while (running && !sock.isClosed) {
                val frame = readFrame(input) ?: break
                deliver(frame.first, frame.second)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "read loop ended for $peerId", t)
        } finally {
            runCatching { sock.close() }
            // Only the loop whose socket is still registered releases the path and reports
            // link-down; if onLost, dropSocket or stop removed it first, nothing is reported
            // twice.
            if (peerSockets.remove(peerId, sock)) {
                releaseDataPath(peerId)
                reportLinkDown()
            }
        }
    }

    private fun sendHello(sock: Socket) {
        // An empty-payload frame carrying our id. On failure the socket is closed, which also ends
        // its read loop.
        try { writeFrame(sock, identityProvider.identity.peerId, ByteArray(0)) }
        catch (t: Throwable) {
            Log.w(TAG, "hello failed", t); runCatching { sock.close() }
        }
    }

    private fun writeFrame(sock: Socket, fromPeerId: String, payload: ByteArray) {
        // Layout is payload length, then id length, both as 4-byte big-endian ints, then the UTF-8
        // id and the payload. Example: id "abc" with a 5-byte payload is 4 + 4 + 3 + 5 = 16 bytes.
        // The frame is built whole and written under the socket's monitor.
        val idBytes = fromPeerId.toByteArray()
        val frame = ByteBuffer.allocate(4 + 4 + idBytes.size + payload.size)
            .putInt(payload.size).putInt(idBytes.size).put(idBytes).put(payload).array()
        synchronized(sock) {
            val out = sock.getOutputStream(); out.write(frame); out.flush()
        }
    }

    /**
     * Returns null at end of stream before a frame and for lengths outside the limits; readLoop
     * takes both as the end. Example: a payload length of 9,000,000 exceeds 8,388,608 and is
     * rejected before allocation.
     */
    private fun readFrame(input: DataInputStream): Pair<String, ByteArray>? {
        val len: Int
        try {
            len = input.readInt()
        } catch (e: Exception) { return null }
        val idLen = input.readInt()
        if (len !in 0..MAX_PAYLOAD || idLen !in 0..MAX_ID_LEN) return null
        val idBytes = ByteArray(idLen); input.readFully(idBytes)
        val payload = ByteArray(len); input.readFully(payload)
        return String(idBytes) to payload
    }
}
