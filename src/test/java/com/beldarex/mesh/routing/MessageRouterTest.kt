/*
 * Tests MessageRouter on a running app container with TestPeer instances linked over the shadowed
 * radio. It covers sealed direct messages with delivered and read receipts, recall through delete
 * packets, relaying between two peers, and resending from the outbox after a re-link. Sealed
 * bodies are the Base64 of a SealedBox bound to the associated data from ad, so the test opens and
 * builds them with the same binding the router uses.
 */
package com.beldarex.mesh.routing

import com.beldarex.mesh.crypto.SealedBox
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.model.MessageStatus
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_CHAT
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class MessageRouterTest {
    private lateinit var app: AppContainer
    /**
     * Getters, because app is a lateinit assigned only in start.
     */
    private val me get() = app.identity.value.peerId
    private val dao get() = app.database.messageDao()

    @Before fun start() { app = TestPeer.startApp() }
    @After fun stop() = TestPeer.stopApp(app)

    private fun row(id: String) = runBlocking { dao.find(id) }
    /**
     * Joins origin, dest and timestamp with "|"; a change to any of them makes SealedBox.open
     * fail.
     */
    private fun ad(p: RoutingPacket) = "${p.origin}|${p.dest}|${p.ts}".toByteArray()

    @Test fun sealedDirectMessageWithDeliveredAndReadReceipts() {
        val bob = TestPeer("bob").link()
        bob.befriend(app)
        // sendMessage yields the new message's id; the !! fails the test if it yields null.
        val id = runBlocking { app.messageRouter.sendMessage(bob.id, null, "hello bob") }!!
        val chat = bob.expect(KIND_CHAT) { it.id == id }
        assertEquals("SEALEDBOX_X25519", chat.enc)
        // The body opens with bob's private key only under the packet's own origin, dest and
        // timestamp.
        assertEquals("hello bob", String(SealedBox.open(bob.noise.privateKey, Base64.getDecoder().decode(chat.body), ad(chat))))
        // A receipt names the acknowledged message in ackFor; delivered and then read move the
        // row's status forward.
        bob.send(bob.packet(RoutingPacket.KIND_RECEIPT_DELIVERED, me) { it.copy(ackFor = id) })
        eventually { row(id)?.status == MessageStatus.DELIVERED.stored }
        bob.send(bob.packet(RoutingPacket.KIND_RECEIPT_READ, me) { it.copy(ackFor = id) })
        eventually { row(id)?.status == MessageStatus.READ.stored }

        // The other way: bob's sealed message opens here, is acknowledged, and read.
        val key = app.identityStore.noiseKeyPair.publicKey
        // The builder lambda receives the packet, so ad(it) binds the box to that packet's own
        // fields; the box is sealed to the app's Noise public key.
        val sealed = bob.packet(KIND_CHAT, me) {
            it.copy(body = Base64.getEncoder().encodeToString(SealedBox.seal(key, "hi back".toByteArray(), ad(it))), enc = "SEALEDBOX_X25519")
        }
        bob.send(sealed)
        // The app acknowledges delivery of the opened message without any call from the test.
        bob.expect(RoutingPacket.KIND_RECEIPT_DELIVERED) { it.ackFor == sealed.id }
        assertEquals("hi back", row(sealed.id)!!.body)
        // Marking the conversation read sends a read receipt for bob's message.
        runBlocking { app.chatSignals.markConversationRead(bob.id) }
        bob.expect(RoutingPacket.KIND_RECEIPT_READ) { it.ackFor == sealed.id }
    }

    @Test fun recallRemovesTheRowOnTheReceiver() {
        val bob = TestPeer("bob").link()
        bob.befriend(app)
        val chat = bob.packet(KIND_CHAT, me, "oops")
        bob.send(chat)
        eventually { row(chat.id) != null }
        // A KIND_DELETE packet names the message to remove in ackFor.
        bob.send(bob.packet(RoutingPacket.KIND_DELETE, me) { it.copy(ackFor = chat.id) })
        eventually { row(chat.id) == null }

        val id = runBlocking { app.messageRouter.sendMessage(bob.id, null, "mine") }!!
        bob.expect(KIND_CHAT) { it.id == id }
        // deleteForEveryone returns true, sends a delete for the id to bob, and removes the local
        // row as well.
        assertTrue(runBlocking { app.messageRouter.deleteForEveryone(id) })
        bob.expect(RoutingPacket.KIND_DELETE) { it.ackFor == id }
        assertEquals(null, row(id))
    }

    @Test fun relayForwardsOnceWithTtlDecrementedAndDropsForgeries() {
        val alice = TestPeer("alice").link()
        val bob = TestPeer("bob").link()
        // Both links must be up, so the app has a link to bob when alice's chat arrives.
        eventually { app.transportManager.linkedPeerIds().containsAll(listOf(alice.id, bob.id)) }
        val chat = alice.packet(KIND_CHAT, bob.id, "via the app")
        alice.send(chat)
        val relayed = bob.expect(KIND_CHAT)
        assertEquals(chat.id, relayed.id)
        // Relaying lowers ttl by one, sets hop to 1 and from to the app's id, and the relayed
        // packet's signature still verifies.
        assertEquals(chat.ttl - 1, relayed.ttl)
        assertEquals(1, relayed.hop)
        assertEquals(me, relayed.from)
        assertTrue(PacketSignature.verify(relayed))

        // A duplicate and a packet altered after signing are dropped; the next good one goes through.
        alice.send(chat)
        // The body is changed after signing, so the signature no longer verifies.
        alice.send(alice.packet(KIND_CHAT, bob.id, "signed").copy(body = "forged"))
        val next = alice.packet(KIND_CHAT, bob.id, "next")
        alice.send(next)
        // expect here has no filter, so getting next's id shows that neither the duplicate nor the
        // forgery reached bob ahead of it.
        assertEquals(next.id, bob.expect(KIND_CHAT).id)
    }

    @Test fun outboxResendsWhenThePeerLinks() {
        val bob = TestPeer("bob").link()
        bob.befriend(app)
        bob.unlink()
        eventually { bob.id !in app.transportManager.linkedPeerIds() }
        val id = runBlocking { app.messageRouter.sendMessage(bob.id, null, "later") }!!
        // With no link to bob, the message is stored as PENDING.
        assertEquals(MessageStatus.PENDING.stored, row(id)!!.status)
        bob.link()
        // Re-linking resends the same message id.
        bob.expect(KIND_CHAT) { it.id == id }
    }
}
