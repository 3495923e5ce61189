/*
 * Drives chat signals end to end between a real app container and a TestPeer named bob, linked
 * over the Wi-Fi Direct loopback socket. The app is started fresh before each test and stopped
 * after it. Bob befriends the app and sends a chat, then typing and reaction packets go both ways.
 * Effects on the app are polled with eventually, and what the app sends is read from bob's
 * received queue with expect.
 */
package com.beldarex.mesh.signals

import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class ChatSignalsTest {
    private lateinit var app: AppContainer

    @Before fun start() { app = TestPeer.startApp() }
    @After fun stop() = TestPeer.stopApp(app)

    @Test fun typingAndReactionsBothWays() {
        val me = app.identity.value.peerId
        val bob = TestPeer("bob").link()
        bob.befriend(app)
        val chat = bob.packet(RoutingPacket.KIND_CHAT, me, "lunch?")
        bob.send(chat)
        // Waiting for the stored message first means the reaction below, which points at chat.id
        // through ackFor, arrives after its message exists.
        eventually { app.database.messageDao().find(chat.id) != null }

        bob.send(bob.packet(RoutingPacket.KIND_TYPING, me))
        eventually { bob.id in app.chatSignals.typingPeers.value }
        bob.send(bob.packet(RoutingPacket.KIND_REACTION, me, "👍") { it.copy(ackFor = chat.id) })
        // Stored reactions read back as "peerId:emoji", so bob's single thumbs-up is "<bob.id>:👍".
        eventually { runBlocking { app.database.messageDao().reactionsFor(chat.id) } == "${bob.id}:👍" }

        app.chatSignals.onLocalTyping(bob.id)
        bob.expect(RoutingPacket.KIND_TYPING)
        app.chatSignals.sendReaction(chat.id, "❤", bob.id, null)
        // expect skips other packets until a reaction whose ackFor names this chat arrives.
        assertEquals("❤", bob.expect(RoutingPacket.KIND_REACTION) { it.ackFor == chat.id }.body)
    }
}
