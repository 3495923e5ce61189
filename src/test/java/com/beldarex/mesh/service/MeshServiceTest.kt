/*
 * Tests MeshForegroundService and the notifications it posts. start builds the service inside
 * TestPeer.startApp's factory and returns the container the service published in
 * MeshServiceHolder, so the test and the service share one AppContainer. Notifications are read
 * from the shadowed NotificationManager by id, and chat ones are keyed by the hash of
 * MeshNotifications.conversationKey. The tests cover the ongoing notification, reply and mark-read
 * actions, invite and call notifications, and the transport strategy after a restart.
 */
package com.beldarex.mesh.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.crypto.SealedBox
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.di.MeshServiceHolder
import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import com.beldarex.mesh.transport.TransportStrategy
import java.util.Base64
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class MeshServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private lateinit var service: ServiceController<MeshForegroundService>
    private lateinit var app: AppContainer
    private val me get() = app.identity.value.peerId

    @Before fun start() {
        app = TestPeer.startApp {
            service = Robolectric.buildService(MeshForegroundService::class.java).create()
            // The !! fails the test if creating the service published no container.
            MeshServiceHolder.appContainer!!
        }
    }

    @After fun stop() {
        // One test destroys the service itself, so it is destroyed here only while still
        // registered; the app scope is cancelled either way.
        if (MeshServiceHolder.current() != null) service.destroy()
        app.appScope.cancel()
    }

    /**
     * Runs pending main-looper tasks, so work started by a PendingIntent finishes before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun chatNotification(peer: TestPeer) =
        notifications.getNotification(MeshNotifications.conversationKey(peer.id, null).hashCode())

    @Test fun serviceRunsTheMeshInTheForegroundUntilDestroyed() {
        val shadow = shadowOf(service.get())
        // The foreground notification uses id 1001 and begins with "Looking for peers".
        assertEquals(1001, shadow.lastForegroundNotificationId)
        assertEquals("Looking for peers", text(shadow.lastForegroundNotification))
        assertSame(service.get(), MeshServiceHolder.current())
        // The mesh runs: a peer links over it, and the ongoing notification counts it.
        TestPeer("bob").link()
        // The same id 1001 is updated in place to count the linked peer.
        eventually { text(notifications.getNotification(1001)) == "Connected to 1 peer" }

        service.destroy()
        // Destroying the service clears both the container and the current service from
        // MeshServiceHolder.
        assertNull(MeshServiceHolder.appContainer)
        assertNull(MeshServiceHolder.current())
    }

    @Test fun messageNotificationRepliesAndMarksRead() {
        val bob = TestPeer("bob").link().apply { befriend(app) }
        val carol = TestPeer("carol").link()
        // Mutes carol's chat by the key "chat:" plus her id; waiting for her row to be stored
        // shows her message was processed, so the missing notification is not a timing miss.
        MutePreferences.get(context).setMuted("chat:${carol.id}", true)
        val muted = carol.packet(RoutingPacket.KIND_CHAT, me, "psst").also { carol.send(it) }
        eventually { app.database.messageDao().find(muted.id) != null }
        val hello = bob.packet(RoutingPacket.KIND_CHAT, me, "hello").also { bob.send(it) }
        eventually { chatNotification(bob) != null }
        assertNull(chatNotification(carol))
        val posted = chatNotification(bob)!!
        assertEquals("hello", text(posted))
        // The actions come in order: reply first, with a remote input under EXTRA_REPLY_TEXT, then
        // mark read.
        val (reply, markRead) = posted.actions.toList()
        assertEquals(MessageReplyReceiver.EXTRA_REPLY_TEXT, reply.remoteInputs.single().resultKey)

        // Mark read: the read receipt for the message goes to bob, and the notification goes.
        markRead.actionIntent.send()
        // Lets the broadcast from the mark-read action finish before expecting bob's read receipt.
        idle()
        bob.expect(RoutingPacket.KIND_RECEIPT_READ) { it.ackFor == hello.id }
        eventually { chatNotification(bob) == null }

        // Reply: the typed text is sent to bob, sealed to his key, and the notification goes.
        bob.send(bob.packet(RoutingPacket.KIND_CHAT, me, "again"))
        eventually { chatNotification(bob) != null }
        val typed = Intent()
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(MessageReplyReceiver.EXTRA_REPLY_TEXT).build()),
            typed, Bundle().apply { putCharSequence(MessageReplyReceiver.EXTRA_REPLY_TEXT, " on my way ") },
        )
        // Sends the reply action with the typed result attached; the text " on my way " arrives at
        // bob trimmed to "on my way".
        chatNotification(bob)!!.actions[0].actionIntent.send(context, 0, typed)
        idle()
        assertNull(chatNotification(bob))
        val sent = bob.expect(RoutingPacket.KIND_CHAT) { it.dest == bob.id }
        // Opening with bob's private key and the origin|dest|ts binding confirms the reply was
        // sealed to him.
        val opened = SealedBox.open(
            bob.noise.privateKey, Base64.getDecoder().decode(sent.body), "${sent.origin}|${sent.dest}|${sent.ts}".toByteArray(),
        )
        assertEquals("on my way", String(opened))
    }

    @Test fun invitesAndCallsPostTheirNotifications() {
        val dave = TestPeer("dave").link()
        // An invite that carries the key posts notification 1002 reading "dave wants to connect".
        dave.send(dave.packet(RoutingPacket.KIND_INVITE, me) { it.copy(key = dave.noise.publicKey) })
        eventually { notifications.getNotification(1002) != null }
        assertEquals("dave wants to connect", text(notifications.getNotification(1002)))

        // A ringing call posts the incoming-call notification; the caller's hang-up takes it away.
        val call = dave.packet(RoutingPacket.KIND_CALL_INVITE, me).also { dave.send(it) }
        eventually { notifications.getNotification(MeshNotifications.NOTIFICATION_ID_INCOMING_CALL) != null }
        assertEquals("dave", text(notifications.getNotification(MeshNotifications.NOTIFICATION_ID_INCOMING_CALL)))
        // The hang-up reuses the invite's packet id, which ties it to that call.
        dave.send(dave.packet(RoutingPacket.KIND_CALL_END, me) { it.copy(id = call.id) })
        eventually { notifications.getNotification(MeshNotifications.NOTIFICATION_ID_INCOMING_CALL) == null }
    }

    @Test fun restartAfterAPeerJoinStopsTheWifiDirectDutyCycleOfTheStoredLowPower() {
        // dutyCycle is a private field of AppContainer read by reflection; null means no duty
        // cycle is running.
        val dutyCycle = AppContainer::class.java.getDeclaredField("dutyCycle").apply { isAccessible = true }
        // LOW_POWER becomes the stored strategy that a restart returns to.
        app.setStrategy(TransportStrategy.LOW_POWER)
        // A Wi-Fi Direct neighbour joins: the live strategy goes up and the duty cycle runs.
        app.transportManager.onPeerJoined!!(Peer("ann", "ann", mapOf(TransportType.WIFI_DIRECT to "02:00:00:00:00:09")))
        eventually { dutyCycle.get(app) != null }
        // After the restart, the live strategy is back to the stored LOW_POWER and no duty cycle
        // remains.
        app.restartTransports()
        assertEquals(TransportStrategy.LOW_POWER, app.transportManager.strategy.value)
        assertNull(dutyCycle.get(app))
    }
}
