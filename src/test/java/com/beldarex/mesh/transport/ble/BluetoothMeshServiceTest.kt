/*
 * Runs BluetoothMeshService under Robolectric's Bluetooth shadows against a simulated second
 * phone. scan() injects an advert with the service UUID and the peer's short id, so the service
 * dials a GATT connection. answer() then gives that connection INBOX and IDENTITY characteristics
 * and reports it connected. A Recorder delegate captures id resolution, inbound data and delivery
 * results. The tests cover the placeholder id giving way to the full identity, fragmented writes
 * out and reassembly in, availability following adapter state and permissions, and sends failing
 * once the link drops.
 */
package com.beldarex.mesh.transport.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.identity.NodeIdentityProvider
import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.stubs.AndroidKeyStoreStub
import com.beldarex.mesh.transport.TransportDelegate
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothMeshServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
    /** The other phone's peer id. */
    private val peerId = "ab".repeat(32)
    private val events = Recorder()
    private lateinit var service: BluetoothMeshService

    @Before fun setUp() {
        AndroidKeyStoreStub.install()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(adapter).setEnabled(true)
        // With Dispatchers.Unconfined, the service's coroutines run inside each call, so the
        // asserts right after a call already see its effects.
        service = BluetoothMeshService(app, NodeIdentityProvider(app), CoroutineScope(Dispatchers.Unconfined))
        service.setDelegate(events)
    }

    @Test fun scannedPeerIsPlaceholderUntilItsIdentityIsRead() {
        val gatt = scan()
        // Before the identity is read, the peer is known only by the first 16 characters of its
        // id.
        val shortId = peerId.take(16)
        assertEquals(listOf(shortId), service.currentPeers().map { it.peerId })
        // -60 is the signal strength given to the ScanResult in scan().
        assertEquals(-60, service.signalStrength.value[shortId])
        // Once the IDENTITY characteristic is read, the placeholder resolves to the full id. The
        // peer list and the linked set both switch to that id.
        answer(gatt)
        assertEquals(listOf(shortId to peerId), events.resolved)
        assertEquals(listOf(peerId), service.currentPeers().map { it.peerId })
        assertEquals(setOf(peerId), service.linkedPeerIds())
    }

    @Test fun largePayloadGoesOutInFragmentsAndInboundFragmentsArriveWhole() {
        val gatt = answer(scan())
        val written = mutableListOf<ByteArray>()
        // The real callback is wrapped, so each written value is recorded and then passed on. This
        // keeps the service's write sequence moving.
        val real = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                written += c.value
                real.onCharacteristicWrite(g, c, status)
            }
        })
        // 1,500 bytes need several writes, and each must fit in MAX_ATTRIBUTE_BYTES.
        val payload = ByteArray(1500) { it.toByte() }
        assertTrue(service.send(peerId, payload))
        assertTrue(written.size > 1 && written.all { it.size <= BleConstants.MAX_ATTRIBUTE_BYTES })
        val remote = BleReassembler()
        // A separate reassembler plays the remote side and must rebuild exactly one payload from
        // every write.
        assertArrayEquals(payload, written.mapNotNull { remote.accept("us", it) }.single())
        // The whole fragmented send produces one delivery result.
        assertEquals(listOf(true), events.deliveries)
        assertTrue(service.isIdle)

        val server = service.gattServer!!
        val inbox = server.getService(BleConstants.SERVICE_UUID)
            .getCharacteristic(BleConstants.INBOX_CHARACTERISTIC_UUID)
        // Inbound, the peer writes DEFAULT_GATT_PAYLOAD-sized fragments into our server's INBOX.
        // The data surfaces once, whole, under the resolved full id.
        BleFraming.split(payload, BleConstants.DEFAULT_GATT_PAYLOAD, 7)!!.forEach {
            shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1, inbox, false, true, 0, it)
        }
        assertEquals(peerId, events.received.single().first)
        assertArrayEquals(payload, events.received.single().second)
    }

    @Test fun availabilityFollowsAdapterAndPermissions() {
        service.startDiscovery()
        assertTrue(service.isAvailable.value)
        shadowOf(adapter).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(service.isAvailable.value)
        shadowOf(adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.isAvailable.value)
        // Revoking BLUETOOTH_CONNECT shows up only when discovery is started again.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        service.startDiscovery()
        assertFalse(service.isAvailable.value)
    }

    @Test fun sendFailsOnceTheLinkIsGone() {
        val gatt = answer(scan())
        // After the disconnect, the link and its id are gone, and the send fails. The failure is
        // also reported as one delivery result.
        shadowOf(gatt).notifyDisconnection(device.address)
        assertTrue(service.linkedPeerIds().isEmpty())
        assertFalse(service.send(peerId, byteArrayOf(1)))
        assertEquals(listOf(false), events.deliveries)
    }

    /** The other phone's advert is heard; returns the GATT connection the service dialled. */
    @Suppress("DEPRECATION")
    private fun scan(): BluetoothGatt {
        val uuid = BleConstants.SERVICE_UUID
        val uuidLe = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits)
            .putLong(uuid.leastSignificantBits).array().reversedArray()
        // The raw advert is fixed bytes, the service UUID's 16 bytes in reversed order, more fixed
        // bytes, and then the short id bytes from BleAdvert.
        val record = byteArrayOf(2, 1, 6, 17, 7) + uuidLe + byteArrayOf(11, -1, -1, -1) +
            BleAdvert.shortIdBytes(peerId)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L))
        service.startDiscovery()
        // Exactly one GATT connection to the device is expected from the scan.
        return shadowOf(device).bluetoothGatts.single()
    }

    /** The other phone accepts the connection and serves its INBOX and IDENTITY. */
    @Suppress("DEPRECATION")
    private fun answer(gatt: BluetoothGatt): BluetoothGatt {
        val remote = BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        remote.addCharacteristic(BluetoothGattCharacteristic(
            BleConstants.INBOX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        remote.addCharacteristic(BluetoothGattCharacteristic(
            BleConstants.IDENTITY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ, 0,
        ).apply { value = peerId.toByteArray() })
        // The remote service is added before the connection is reported, so it is already in place
        // when the connection comes up.
        shadowOf(gatt).addDiscoverableService(remote)
        shadowOf(gatt).notifyConnection(device.address)
        return gatt
    }

    /**
     * Records only id resolutions, inbound data and delivery results. The other callbacks are
     * ignored.
     */
    private class Recorder : TransportDelegate {
        val resolved = mutableListOf<Pair<String, String>>()
        val received = mutableListOf<Pair<String, ByteArray>>()
        val deliveries = mutableListOf<Boolean>()
        override fun onPeerDiscovered(peerId: String, peer: Peer) {}
        override fun onPeerIdResolved(placeholderId: String, peerId: String) { resolved += placeholderId to peerId }
        override fun onPeerLost(peerId: String) {}
        override fun onDataReceived(fromPeerId: String, payload: ByteArray) { received += fromPeerId to payload }
        override fun onDeliveryResult(transport: TransportType, success: Boolean) { deliveries += success }
        override fun onTransportStateChanged(transport: TransportType, running: Boolean) {}
    }
}
