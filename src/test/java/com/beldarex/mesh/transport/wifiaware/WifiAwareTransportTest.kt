package com.beldarex.mesh.transport.wifiaware

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.identity.NodeIdentityProvider
import com.beldarex.mesh.model.DeviceKind
import com.beldarex.mesh.stubs.AndroidKeyStoreStub
import com.beldarex.mesh.stubs.WifiAwareRadio
import com.beldarex.mesh.transport.TransportManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPeerHandle
import org.robolectric.shadows.ShadowWifiAwareManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiAwareRadio::class])
class WifiAwareTransportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun peerIdRoundTripsCanonicalAndRefusesForeignBytes() {
        val id = "A1".repeat(32)
        assertEquals(id.lowercase(), AwarePeerId.decode(AwarePeerId.encode(id)))
        assertNull(AwarePeerId.decode(null))
        assertNull(AwarePeerId.decode("printer".toByteArray()))
        assertNull(AwarePeerId.decode(ByteArray(64)))
    }

    @Test
    fun onlyTheSmallerIdRequestsTheLinkAndTheOtherAnswers() {
        AndroidKeyStoreStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, true)
        val aware = app.getSystemService(WifiAwareManager::class.java)
        shadowOf(aware).apply {
            setAvailable(true)
            setSessionDetached(true)
            setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, Binder(), 1))
            setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(aware, 1, 2))
            setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 3))
        }
        val transport = WifiAwareTransport(app, NodeIdentityProvider(app), CoroutineScope(Job()))
        val manager = TransportManager(listOf(transport))
        transport.startDiscovery()
        shadowOf(Looper.getMainLooper()).idle()

        // Our id is random hex: all-zeros sorts below it, all-f above it.
        val lower = "0".repeat(64)
        val higher = "f".repeat(64)
        val subscriber = WifiAwareRadio.subscribers.last()
        subscriber.onServiceDiscovered(ShadowPeerHandle.newInstance(), AwarePeerId.encode(higher), null)
        subscriber.onServiceDiscovered(ShadowPeerHandle.newInstance(), AwarePeerId.encode(lower), null)
        assertEquals(setOf(higher), transport.ndpCallbacks.keys)
        assertEquals(DeviceKind.MESH_NODE, manager.peers.value.getValue(lower).deviceKind)

        // The lower peer asks us for the link; we answer as responder.
        WifiAwareRadio.publishers.last().onMessageReceived(ShadowPeerHandle.newInstance(), AwarePeerId.encode(lower))
        assertEquals(setOf(higher, lower), transport.ndpCallbacks.keys)
        transport.stopDiscovery()
    }
}
