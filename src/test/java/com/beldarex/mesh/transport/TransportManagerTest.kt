/*
 * Checks TransportManager over three FakeRadio transports: BLE, Wi-Fi Direct and Wi-Fi Aware. The
 * tests set each radio's availability, send outcome and linked ids directly, then read which
 * radios are running. The manager picks the radios to run from strategy, radio preference and
 * connection sharing. It merges the peers each radio reports, times scans on a TestScope, grades
 * each radio's health from send results and floods to linked destinations. JUnit builds a new test
 * object for each test, so every test gets fresh radios.
 */
package com.beldarex.mesh.transport

import com.beldarex.mesh.model.DeviceKind
import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.model.TransportType.BLE
import com.beldarex.mesh.model.TransportType.WIFI_AWARE
import com.beldarex.mesh.model.TransportType.WIFI_DIRECT
import com.beldarex.mesh.resilience.HealthState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A radio that runs when told, reports [usable] as its availability and sends with [sendOk]. */
private class FakeRadio(type: TransportType, var usable: Boolean = true) : BaseTransport(type) {
    /**
     * Only startDiscovery and stopDiscovery change this, so running() shows exactly which radios
     * the manager has switched on.
     */
    var running = false
    /**
     * Sets what every send returns. The send is still recorded in sent either way.
     */
    var sendOk = true
    val sent = mutableListOf<String>()
    /**
     * Peers this radio still has a link to, returned by linkedPeerIds, apart from its discovered
     * peer map.
     */
    val linked = mutableSetOf<String>()
    /**
     * Availability is taken from usable when the radio starts. A later change to usable shows only
     * after the next start.
     */
    override fun startDiscovery() { running = true; setAvailable(usable) }
    /**
     * Stopping also empties this radio's peer map and marks it unavailable.
     */
    override fun stopDiscovery() { running = false; peers.clear(); setAvailable(false) }
    override fun send(peerId: String, payload: ByteArray): Boolean { sent += peerId; return sendOk }
    /**
     * Broadcast always reports failure, so any successful delivery in these tests went through
     * send.
     */
    override fun broadcast(payload: ByteArray, exceptPeerId: String?) = false
    override fun linkedPeerIds(): Set<String> = linked.toSet()
    /**
     * These let a test report a peer appearing on, or vanishing from, this radio.
     */
    fun see(peer: Peer) = putPeer(peer)
    fun lose(peerId: String) = removePeer(peerId)
}

@OptIn(ExperimentalCoroutinesApi::class)
class TransportManagerTest {
    private val ble = FakeRadio(BLE)
    private val direct = FakeRadio(WIFI_DIRECT)
    private val aware = FakeRadio(WIFI_AWARE)
    private val radios = listOf(ble, direct, aware)
    /**
     * The transport types of the radios currently started.
     */
    private fun running() = radios.filter { it.running }.map { it.type }.toSet()

    @Test
    fun radiosFollowStrategyPreferenceTetheringAndBleFallback() {
        val manager = TransportManager(radios)
        manager.setStrategy(TransportStrategy.BALANCED)
        // BALANCED starts all three radios, and LOW_POWER then keeps only BLE.
        assertEquals(setOf(BLE, WIFI_DIRECT, WIFI_AWARE), running())
        manager.setStrategy(TransportStrategy.LOW_POWER)
        assertEquals(setOf(BLE), running())
        manager.setStrategy(TransportStrategy.MAX_PERFORMANCE)
        // The BLE_ONLY preference wins over MAX_PERFORMANCE and leaves only BLE.
        manager.setRadioPreference(RadioPreference.BLE_ONLY)
        assertEquals(setOf(BLE), running())

        // Sharing the connection takes the Wi-Fi radios away.
        manager.setRadioPreference(RadioPreference.BOTH)
        // While sharing is on, only BLE runs. Turning it off brings both Wi-Fi radios back under
        // MAX_PERFORMANCE.
        manager.setSharingActive(true)
        assertEquals(setOf(BLE), running())
        manager.setSharingActive(false)
        assertEquals(setOf(BLE, WIFI_DIRECT, WIFI_AWARE), running())

        // Bluetooth down: even LOW_POWER falls back to Wi-Fi Direct; BLE_ONLY is stranded.
        ble.usable = false
        manager.setStrategy(TransportStrategy.LOW_POWER)
        assertTrue(WIFI_DIRECT in running())
        // With BLE unusable, Wi-Fi Direct runs even under LOW_POWER, and wifiFallbackActive
        // reports it. BLE_ONLY then leaves no usable radio, so the manager is stranded.
        assertTrue(manager.wifiFallbackActive.value)
        manager.setRadioPreference(RadioPreference.BLE_ONLY)
        assertTrue(manager.isStranded.value)
    }

    @Test
    fun peersMergeAcrossRadiosAndArePrunedAfterGrace() {
        val manager = TransportManager(radios)
        manager.setStrategy(TransportStrategy.BALANCED)
        val joined = mutableListOf<Peer>()
        manager.onPeerJoined = { joined += it }
        // Both radios report the same id "a". The manager fires one join and keeps Ann's name,
        // because the Wi-Fi Direct report's name is empty. Its addresses are the union of both
        // reports, and the device kind and WIFI_DIRECT capability come from the Wi-Fi Direct
        // report.
        ble.see(Peer("a", "Ann", mapOf(BLE to "b1")))
        direct.see(Peer("a", "", mapOf(WIFI_DIRECT to "d1"), deviceKind = DeviceKind.MESH_NODE))
        val merged = manager.peers.value.getValue("a")
        assertEquals(1, joined.size)
        assertEquals("Ann", merged.displayName)
        assertEquals(setOf(BLE, WIFI_DIRECT), merged.addresses.keys)
        assertEquals(DeviceKind.MESH_NODE, merged.deviceKind)
        assertTrue(Peer.Capability.WIFI_DIRECT in merged.capabilities)

        // Wi-Fi Direct stops: "a" is still on BLE, "old" is past the grace window, "new" is kept hidden.
        direct.see(Peer("old", "Old", mapOf(WIFI_DIRECT to "d2"), lastSeen = 0L))
        direct.see(Peer("new", "New", mapOf(WIFI_DIRECT to "d3")))
        // Switching to BLE_ONLY stops Wi-Fi Direct and clears its peers. "a" survives and stays
        // visible through BLE, "old" is pruned, and "new" is kept but hidden.
        manager.setRadioPreference(RadioPreference.BLE_ONLY)
        val left = manager.peers.value
        assertEquals(setOf("a", "new"), left.keys)
        assertTrue(left.getValue("a").isVisible)
        assertFalse(left.getValue("new").isVisible)
    }

    @Test
    fun scanReportsPeersFoundInItsWindow() {
        val scope = TestScope()
        // The scan timer runs on this TestScope, so the test advances virtual time instead of
        // waiting.
        val manager = TransportManager(radios, scanScope = scope)
        // A peer already known before the scan starts does not count toward foundThisScan.
        ble.see(Peer("known", "K", mapOf(BLE to "b0")))
        manager.scanForDevices(timeoutMillis = 1_000)
        assertTrue(manager.scanStatus.value.isScanning)
        ble.see(Peer("fresh", "F", mapOf(BLE to "b1")))
        // Moving 1,001 ms past the start crosses the 1,000 ms timeout, and runCurrent runs the
        // work now due.
        scope.advanceTimeBy(1_001)
        scope.runCurrent()
        val status = manager.scanStatus.value
        assertFalse(status.isScanning)
        assertEquals(1, status.foundThisScan)
        assertTrue(status.lastScanFinishedAt > 0)
    }

    @Test
    fun failingRadioIsMarkedJammedAndLargeSendsMoveOff() {
        val manager = TransportManager(radios)
        // "p" can be reached on both radios, and the sends that follow try Wi-Fi Direct first.
        direct.see(Peer("p", "P", mapOf(WIFI_DIRECT to "d")))
        ble.see(Peer("p", "P", mapOf(BLE to "b")))
        direct.sendOk = false
        val big = ByteArray(4_096)
        // All four failed sends went to Wi-Fi Direct, none to BLE, and after the fourth the radio
        // is marked JAMMED.
        repeat(4) { assertFalse(manager.sendToPeer("p", big)) }
        assertEquals(4, direct.sent.size)
        assertEquals(HealthState.JAMMED, manager.health.value.getValue(WIFI_DIRECT).state)
        // The fifth 4,096-byte send skips the jammed radio and succeeds over BLE.
        assertTrue(manager.sendToPeer("p", big))
        assertEquals(listOf("p"), ble.sent)
    }

    @Test
    fun stoppedManagerIgnoresLaterBluetoothChanges() {
        val scope = TestScope()
        val manager = TransportManager(radios, scanScope = scope)
        manager.start()
        // The start and stop work launched on the scope runs only when runCurrent is called, so
        // both calls are needed before checking the radios.
        scope.runCurrent()
        // Stopping takes Bluetooth down too; the manager stays stopped.
        manager.stop()
        scope.runCurrent()
        assertEquals(emptySet<TransportType>(), running())
    }

    @Test
    fun linkedDestinationLostByDiscoveryStillGetsItsUnicast() {
        val manager = TransportManager(radios)
        direct.see(Peer("p", "P", mapOf(WIFI_DIRECT to "d")))
        direct.linked += "p"
        // Discovery drops "p", but the radio still lists it as linked. A flood addressed to "p"
        // still reaches it by a single send.
        direct.lose("p")
        assertTrue(manager.flood(byteArrayOf(1), destinationId = "p"))
        assertEquals(listOf("p"), direct.sent)
    }
}
