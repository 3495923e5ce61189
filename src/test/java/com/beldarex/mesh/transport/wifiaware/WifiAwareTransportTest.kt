/*
 * Tests WifiAwareTransport under Robolectric's Wi-Fi Aware shadows plus WifiAwareRadio, which
 * exposes the attach, publish and subscribe callbacks the transport registers. transport() grants
 * the permission, turns on the feature and supplies sessions before building the transport. The
 * tests cover AwarePeerId encoding, and the rule that the lower id requests the data path while
 * the higher answers. They also cover retrying a failed attach, and serving an answered data path
 * only on its link's address until that network is lost.
 */
package com.beldarex.mesh.transport.wifiaware

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.identity.NodeIdentityProvider
import com.beldarex.mesh.model.DeviceKind
import com.beldarex.mesh.stubs.AndroidKeyStoreStub
import com.beldarex.mesh.stubs.WifiAwareRadio
import com.beldarex.mesh.transport.TransportManager
import java.net.ConnectException
import java.net.Inet6Address
import java.net.Socket
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPeerHandle
import org.robolectric.shadows.ShadowWifiAwareManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiAwareRadio::class])
class WifiAwareTransportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun peerIdRoundTripsCanonicalAndRefusesForeignBytes() {
        val id = "A1".repeat(32)
        // Mixed-case hex survives the round trip but comes back lowercase.
        assertEquals(id.lowercase(), AwarePeerId.decode(AwarePeerId.encode(id)))
        assertNull(AwarePeerId.decode(null))
        // Bytes that are not a peer id, including 64 zero bytes, decode to null.
        assertNull(AwarePeerId.decode("printer".toByteArray()))
        assertNull(AwarePeerId.decode(ByteArray(64)))
    }

    private val aware = app.getSystemService(WifiAwareManager::class.java)

    /** A transport on a radio that has Wi-Fi Aware; [attaches] false leaves the attach unanswered. */
    private fun transport(attaches: Boolean = true): WifiAwareTransport {
        AndroidKeyStoreStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, true)
        shadowOf(aware).apply {
            setAvailable(true)
            setSessionDetached(attaches)
            setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, Binder(), 1))
            setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(aware, 1, 2))
            setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 3))
        }
        // A bare Job carries no dispatcher, so the coroutines run on Dispatchers.Default threads.
        // The data-path test polls for that reason.
        return WifiAwareTransport(app, NodeIdentityProvider(app), CoroutineScope(Job()))
    }

    @Test
    fun onlyTheSmallerIdRequestsTheLinkAndTheOtherAnswers() {
        val transport = transport()
        // A manager over the transport lets the test read discovered peers from manager.peers.
        val manager = TransportManager(listOf(transport))
        transport.startDiscovery()
        shadowOf(Looper.getMainLooper()).idle()

        // Our id is random hex: all-zeros sorts below it, all-f above it.
        val lower = "0".repeat(64)
        val higher = "f".repeat(64)
        val subscriber = WifiAwareRadio.subscribers.last()
        // Only the higher id gets an NDP callback from us, since we request only toward larger
        // ids. The lower peer is still listed as a MESH_NODE.
        subscriber.onServiceDiscovered(ShadowPeerHandle.newInstance(), AwarePeerId.encode(higher), null)
        subscriber.onServiceDiscovered(ShadowPeerHandle.newInstance(), AwarePeerId.encode(lower), null)
        assertEquals(setOf(higher), transport.ndpCallbacks.keys)
        assertEquals(DeviceKind.MESH_NODE, manager.peers.value.getValue(lower).deviceKind)

        // The lower peer asks us for the link; we answer as responder.
        WifiAwareRadio.publishers.last().onMessageReceived(ShadowPeerHandle.newInstance(), AwarePeerId.encode(lower))
        assertEquals(setOf(higher, lower), transport.ndpCallbacks.keys)
        transport.stopDiscovery()
    }

    @Test
    fun aFailedAttachIsTriedAgainOnTheNextStart() {
        val transport = transport(attaches = false)
        transport.startDiscovery()
        // After a failed attach, the next startDiscovery attaches again and the transport becomes
        // available.
        WifiAwareRadio.attachers.last().onAttachFailed()
        shadowOf(aware).setSessionDetached(true)
        transport.startDiscovery()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(transport.isAvailable.value)
        transport.stopDiscovery()
    }

    @Test
    fun theAnsweredDataPathIsServedOnItsOwnAddressAndReleasedWhenLost() {
        val transport = transport()
        transport.startDiscovery()
        shadowOf(Looper.getMainLooper()).idle()
        val lower = "0".repeat(64)
        WifiAwareRadio.publishers.last().onMessageReceived(ShadowPeerHandle.newInstance(), AwarePeerId.encode(lower))
        val callback = transport.ndpCallbacks.getValue(lower)
        val network = ShadowNetwork.newInstance(7)
        // The data path comes up on loopback, whose IPv6 address stands for the Aware interface's.
        callback.onLinkPropertiesChanged(network, LinkProperties().apply { interfaceName = "lo" })
        // The server may not be listening yet, so this tries up to 50 times, 100 ms apart.
        val peer = (1..50).firstNotNullOf {
            runCatching { Socket(Inet6Address.getByName("::1"), 8987) }.getOrElse { Thread.sleep(100); null }
        }
        val id = lower.toByteArray()
        // This frame has an empty payload, the id's length, then the id. It is the hello that
        // names the connecting peer.
        peer.getOutputStream().write(ByteBuffer.allocate(8 + id.size).putInt(0).putInt(id.size).put(id).array())
        (1..50).firstOrNull { transport.linkedPeerIds() == setOf(lower) || run { Thread.sleep(100); false } }
        assertEquals(setOf(lower), transport.linkedPeerIds())
        // The phone's other addresses don't serve it.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8987).close() }

        // Losing the network unregisters the data path's callback from ConnectivityManager.
        callback.onLost(network)
        assertFalse(callback in shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks)
        transport.stopDiscovery()
        peer.close()
    }
}
