/*
 * Exercises the Peers and Settings screens, and the incoming-call path, against a running app and
 * its AppContainer. The app helper starts the mesh service, skips the lock setup and passes each
 * test both the run and the container. Tests can therefore drive the UI and also read the database
 * or transport manager directly. Linked TestPeer instances act as other phones: a test sends
 * packets from them and waits for the packets the app sends back. Results of background work are
 * polled with waitFor or eventually rather than asserted at once.
 */
package com.beldarex.mesh

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.retention.RetentionPolicy
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.service.MeshNotifications
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import com.beldarex.mesh.transport.RadioPreference
import com.beldarex.mesh.transport.TransportStrategy
import com.beldarex.mesh.ui.screens.IncomingCallActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class PeersAndSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The app from its launcher with its mesh service, Wi-Fi Direct group formed for test peers, unlocked. */
    private fun app(block: (AppRun, AppContainer) -> Unit) = AppRun().use { run ->
        val container = run.startService()
        // Skip dismisses the lock setup screen that a fresh launch shows first.
        compose.onNodeWithText("Skip").performClick()
        block(run, container)
    }

    private fun open(run: AppRun, route: String) {
        // Compose is allowed to go idle first, because navController is read with !!, which throws
        // if it is still null.
        compose.waitForIdle()
        run.onActivity { it.navController!!.navigate(route) }
    }
    /**
     * Counts matching nodes instead of calling onNodeWithText, which would throw while the text is
     * absent or when it appears more than once. Gives up after 5 000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolling is tried and any failure is ignored, because performScrollTo throws for a node
     * that has no scrollable parent. The click happens either way.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Stores a delivered message timestamped age milliseconds in the past, with body "hello " plus
     * the id. For example, id m1 with age 0 gives "hello m1" timed now.
     */
    private fun message(container: AppContainer, id: String, age: Long) = runBlocking {
        container.database.messageDao().upsert(
            MessageEntity(id, "ab".repeat(32), container.identity.value.peerId, null, "hello $id",
                System.currentTimeMillis() - age, 10, 0, "Delivered"),
        )
    }

    @Test fun requestAcceptedFromThePeersTabBecomesAContactAndOpensItsChat() = app { run, container ->
        val carol = TestPeer("carol").link()
        // The invite is addressed to this app's peer id and carries carol's Noise public key as
        // its key.
        carol.send(carol.packet(RoutingPacket.KIND_INVITE, container.identity.value.peerId) { it.copy(key = carol.noise.publicKey) })
        compose.onNodeWithText("Peers").performClick()
        waitFor("carol")
        click("Accept")
        carol.expect(RoutingPacket.KIND_INVITE_ACCEPT)
        assertEquals("ACCEPTED", runBlocking { container.database.contactDao().find(carol.id) }!!.status)
        // Accepting navigates by itself. run.route gives the route pattern, and the peer id is
        // read as its argument.
        compose.waitUntil(5_000) { run.route == "chat/{peerId}" }
        assertEquals(carol.id, run.arg("peerId"))
    }

    @Test fun nearbyPeerInvitedAndScanShowsItsStatus() = app { run, _ ->
        val dave = TestPeer("dave").link()
        open(run, "peers")
        waitFor("Invite")
        click("Invite")
        dave.expect(RoutingPacket.KIND_INVITE)
        click("Scan")
        waitFor("Scanning… 0 found")
    }

    @Test fun connectOnAWifiDirectDeviceReachesALink() = app { run, _ ->
        val radio = Shadow.extract<WifiP2pRadio>(run.app.getSystemService(WifiP2pManager::class.java))
        // A Wi-Fi Direct device is added to the list held by the shadowed manager. The
        // peers-changed broadcast lets the app see the device.
        radio.devices += WifiP2pDevice().apply { deviceAddress = "02:00:00:00:00:07"; deviceName = "gina" }
        run.app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        open(run, "peers")
        waitFor("gina")
        click("Connect")
        waitFor("Connecting to gina over Wi-Fi Direct. Accept the Wi-Fi Direct invitation on the other phone.")
        // The device's phone joins the group and dials in.
        TestPeer("gina").link()
        waitFor("Connected to gina. It now appears under Public mesh; send an invite to chat.")
    }

    @Test fun lanDevicesFoundByMdnsAreListed() = app { run, _ ->
        open(run, "peers")
        click("Find devices")
        val nsd = shadowOf(run.app.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply { serviceName = "Office printer"; serviceType = "_ipp._tcp" }
        // single() also checks that Find devices registered exactly one listener for this service
        // type. The callback runs on the main thread through onActivity.
        run.onActivity { nsd.getDiscoveryListeners("_ipp._tcp")!!.single().onServiceFound(info) }
        waitFor("Office printer")
        compose.onNodeWithText("Stop").assertIsDisplayed()
    }

    @Test fun displayNameChangedIsSeenByThePeer() = app { run, _ ->
        val erin = TestPeer("erin").link()
        open(run, "settings")
        // The first editable field on Settings is taken to be the display name.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Zed")
        click("Save")
        erin.expect(RoutingPacket.KIND_PROFILE) { it.name == "Zed" }
    }

    @Test fun profilePhotoSetAndRotated() = app { run, container ->
        val photo = File(run.app.cacheDir, "pick.png").apply {
            // A 400 by 300 PNG, wider than tall, so a quarter turn shows up as a change of width.
            outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        open(run, "settings")
        click("Choose photo")
        run.onActivity {
            // The photo picker launch is intercepted and answered with RESULT_OK and the file's
            // Uri, as a picker would answer.
            val pick = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        click("View")
        val source = container.profileStore.sourcePhotoFile
        // The kept source photo still has its original width of 400 before any rotation.
        assertEquals(400, BitmapFactory.decodeFile(source.path).width)
        // The viewer's dialog is taller than the test screen; the button is pressed through its click action.
        compose.onNodeWithText("Rotate ↻").performSemanticsAction(SemanticsActions.OnClick)
        // A quarter turn swaps the sides, so the width becomes 300. eventually polls because the
        // rewrite of the file is not awaited here.
        eventually { BitmapFactory.decodeFile(source.path).width == 300 }
    }

    @Test fun radioPreferenceAndStrategyChangeWhatTheTransportManagerRuns() = app { run, container ->
        val manager = container.transportManager
        // The set of transport types whose isAvailable is true at this moment.
        fun running() = manager.availableTransports().filter { it.isAvailable.value }.map { it.type }.toSet()
        // Bluetooth is switched on so the BLE transport can run at all.
        shadowOf(run.app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        open(run, "settings")
        // The first tap on the Wi-Fi Direct option turns it off and leaves BLE_ONLY. The second
        // tap below brings both radios back.
        click("Wi-Fi Direct")
        assertEquals(RadioPreference.BLE_ONLY, manager.radioPreference.value)
        eventually { running() == setOf(TransportType.BLE) }
        click("Wi-Fi Direct")
        eventually { running() == setOf(TransportType.BLE, TransportType.WIFI_DIRECT) }
        // The low-power strategy drops Wi-Fi Direct again, even though the radio preference still
        // allows it.
        click(TransportStrategy.LOW_POWER.label)
        assertEquals(TransportStrategy.LOW_POWER, manager.strategy.value)
        eventually { running() == setOf(TransportType.BLE) }
    }

    @Test fun retentionWindowPurgesAnOldMessage() = app { run, container ->
        message(container, "old", 10 * RetentionPolicy.MILLIS_PER_DAY)
        message(container, "new", 0)
        open(run, "settings")
        click("7 days")
        eventually { container.database.messageDao().find("old") == null }
        assertTrue(runBlocking { container.database.messageDao().find("new") } != null)
    }

    @Test fun deleteAllLocalDataEmptiesChats() = app { run, container ->
        message(container, "m1", 0)
        waitFor("hello m1")
        open(run, "settings")
        click("Delete all local data")
        // Delete confirms the dialog that Delete all local data opens.
        click("Delete")
        eventually { container.database.messageDao().find("m1") == null }
        // Back returns to the chat list, which now shows its empty state.
        run.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("No conversations yet. Pair with someone or join a channel to start.")
    }

    @Test fun incomingCallNotificationOpensIncomingCallActivityWithTheCallersName() = app { run, container ->
        val frank = TestPeer("frank").link()
        // The call invite comes from a peer that has been befriended first.
        frank.befriend(container)
        frank.send(frank.packet(RoutingPacket.KIND_CALL_INVITE, container.identity.value.peerId))
        val manager = run.app.getSystemService(NotificationManager::class.java)
        eventually { shadowOf(manager).getNotification(MeshNotifications.NOTIFICATION_ID_INCOMING_CALL) != null }
        // The notification's content PendingIntent is unpacked through its shadow to get the
        // Intent it would start.
        val screen = shadowOf(shadowOf(manager).getNotification(MeshNotifications.NOTIFICATION_ID_INCOMING_CALL).contentIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        ActivityScenario.launch<IncomingCallActivity>(screen).use { call ->
            compose.onNode(hasText("frank") and hasAnySibling(hasText("Incoming mesh call"))).assertIsDisplayed()
            click("Dismiss")
            call.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
