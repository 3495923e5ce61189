/*
 * Drives WiFiDirectTransport end to end over loopback sockets. The Wi-Fi P2P shadow supplies the
 * connection info, and a WIFI_P2P_CONNECTION_CHANGED_ACTION broadcast starts the link. Both tests
 * keep the same order: install the keystore provider, grant NEARBY_WIFI_DEVICES, start discovery,
 * set the connection info, broadcast, then idle the main looper so the receiver runs. writeFrame
 * and readFrame build and parse the wire frame, so the test can speak as the remote peer. The
 * first test plays the group owner; the second lets the transport own the group and checks that a
 * stalled reader does not hold up sends to another peer.
 */
package com.beldarex.mesh.transport.wifidirect

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.identity.NodeIdentityProvider
import com.beldarex.mesh.model.DeviceKind
import com.beldarex.mesh.stubs.AndroidKeyStoreStub
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.transport.MeshDataSink
import com.beldarex.mesh.transport.TransportManager
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class WiFiDirectTransportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The remote peer's id, 64 characters long like the other ids these tests invent; it only
     * needs to differ from this device's own id.
     */
    private val other = "b".repeat(64)

    /**
     * Sends one frame in a single write. ByteBuffer's default big-endian order puts the body
     * length first, then the id length, then the id and the body. For example, "hello" from a
     * 64-character id takes 8 + 64 + 5 = 77 bytes.
     */
    private fun writeFrame(socket: Socket, from: String, payload: String) {
        val id = from.toByteArray()
        val body = payload.toByteArray()
        socket.getOutputStream().write(
            ByteBuffer.allocate(8 + id.size + body.size).putInt(body.size).putInt(id.size).put(id).put(body).array()
        )
    }

    /**
     * Parses the writeFrame layout. The payload length is read first but used last, because the id
     * bytes come before the payload. readFully blocks until every byte arrives or the socket's
     * read timeout fires.
     */
    private fun readFrame(input: DataInputStream): Pair<String, String> {
        val len = input.readInt()
        val id = ByteArray(input.readInt()).also { input.readFully(it) }
        return String(id) to String(ByteArray(len).also { input.readFully(it) })
    }

    @Test
    fun framesCrossTheLinkToTheGroupOwnerAfterConnectionChanged() {
        // Installed before any NodeIdentityProvider is built in this test.
        AndroidKeyStoreStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // This device's id; it must appear as the sender in every frame the transport writes.
        val me = NodeIdentityProvider(app).identity.peerId
        // The test is the group owner, listening on loopback; the platform answers with its address.
        val owner = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val scope = CoroutineScope(Job())
        // The port argument makes the transport dial the test's own listening socket.
        val transport = WiFiDirectTransport(app, NodeIdentityProvider(app), scope, port = owner.localPort)
        // Gets filled from the sink callback; a blocking queue lets the test wait up to ten
        // seconds for a payload instead of polling.
        val received = LinkedBlockingQueue<Pair<String, String>>()
        val manager = TransportManager(listOf(transport))
        manager.dataSink = object : MeshDataSink {
            override fun onRawPayload(fromPeerId: String, payload: ByteArray) { received.put(fromPeerId to String(payload)) }
        }
        transport.startDiscovery()
        // isGroupOwner = false, together with the loopback owner address, makes the transport act
        // as a client and connect to the test's ServerSocket.
        shadowOf(app.getSystemService(WifiP2pManager::class.java)).setConnectionInfo(
            WifiP2pRadio.channel,
            WifiP2pInfo().apply { groupFormed = true; isGroupOwner = false; groupOwnerAddress = InetAddress.getLoopbackAddress() },
        )
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        // Idling the main looper delivers the broadcast. Without it the receiver never runs and
        // accept below blocks.
        shadowOf(Looper.getMainLooper()).idle()

        // A 10-second read timeout makes a missing frame fail the test instead of hanging it.
        val peer = owner.accept().apply { soTimeout = 10_000 }
        val input = DataInputStream(peer.getInputStream())
        // The first frame after connecting carries this device's id and an empty payload, which
        // introduces it to the other end.
        assertEquals(me to "", readFrame(input))
        writeFrame(peer, other, "hello")
        // A frame read from the link reaches the manager's sink with the sender id taken from the
        // frame.
        assertEquals(other to "hello", received.poll(10, TimeUnit.SECONDS))
        // Once a frame has arrived, the sender is listed in the manager's peers, recorded as a
        // mesh node.
        assertEquals(DeviceKind.MESH_NODE, manager.peers.value.getValue(other).deviceKind)

        // The manager routes the reply to this transport, and it comes back on the socket as a
        // frame from this device.
        assertTrue(manager.sendToPeer(other, "back".toByteArray()))
        assertEquals(me to "back", readFrame(input))
        transport.stopDiscovery()
        peer.close(); owner.close()
    }

    @Test
    fun aPeerThatStopsReadingIsCutOffAndSendsToOthersStillGo() {
        AndroidKeyStoreStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val me = NodeIdentityProvider(app).identity.peerId
        // Opens and closes a socket just to learn a free port number; the transport then listens
        // on that port as group owner.
        val port = ServerSocket(0).use { it.localPort }
        val transport = WiFiDirectTransport(app, NodeIdentityProvider(app), CoroutineScope(Job()), port = port)
        transport.startDiscovery()
        // Here the app owns the group; two peers dial it.
        shadowOf(app.getSystemService(WifiP2pManager::class.java)).setConnectionInfo(
            WifiP2pRadio.channel, WifiP2pInfo().apply { groupFormed = true; isGroupOwner = true },
        )
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // Two invented 64-character ids: one peer that will never read, and one that keeps
        // reading.
        val (stalled, live) = listOf("c", "d").map { it.repeat(64) }
        val sockets = listOf(stalled, live).map { id ->
            (1..50).firstNotNullOf {
                // Each dial is retried up to 50 times, 100 ms apart, because the transport may not
                // be listening yet. The 4096-byte receive buffer limits what the stalled socket
                // can absorb, so the large send below stalls sooner.
                runCatching { Socket().apply { receiveBufferSize = 4096; connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) } }
                    .getOrElse { Thread.sleep(100); null }
            }.also { writeFrame(it, id, "") }
        }
        // Only the live socket is ever read; the stalled one's input is left untouched.
        val input = DataInputStream(sockets[1].apply { soTimeout = 10_000 }.getInputStream())
        assertEquals(me to "", readFrame(input))
        (1..50).firstOrNull { transport.linkedPeerIds().size == 2 || run { Thread.sleep(100); false } }
        // The poll just above waits up to 50 × 100 ms for both introductions to register before
        // this check.
        assertEquals(setOf(stalled, live), transport.linkedPeerIds())

        // The stalled peer reads nothing, so this write outlasts the timeout.
        assertFalse(transport.send(stalled, ByteArray(6 shl 20)))
        // The send above is 6 shl 20 = 6,291,456 bytes and returned false. This one to the live
        // peer still succeeds, so a write stuck on one peer does not stop sends to another.
        assertTrue(transport.send(live, "still here".toByteArray()))
        assertEquals(me to "still here", readFrame(input))
        transport.stopDiscovery()
        sockets.forEach { it.close() }
    }
}
