/*
 * Runs the contact handshake end to end against a running app container, with scripted TestPeer
 * instances linked over the shadowed Wi-Fi Direct radio. Each test gets a fresh container from
 * start, and stop tears it down, so contact rows never carry over between tests. Assertions read
 * the contact table directly through contact. They use eventually wherever the app handles a
 * peer's packet asynchronously, and plain asserts where the call itself has already waited.
 */
package com.beldarex.mesh.contacts

import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class ContactManagerTest {
    private lateinit var app: AppContainer
    /**
     * A getter rather than a stored value, because app is a lateinit set only in start, and
     * reading it while the class is built would throw.
     */
    private val me get() = app.identity.value.peerId

    @Before fun start() { app = TestPeer.startApp() }
    @After fun stop() = TestPeer.stopApp(app)

    /**
     * Blocks on the DAO lookup by the peer's id and returns null while no row exists, which the
     * eventually checks depend on.
     */
    private fun contact(peer: TestPeer) = runBlocking { app.database.contactDao().find(peer.id) }

    @Test fun inviteAndAcceptOnBothSides() {
        // The app invites; the invite carries its key, and the answer makes a contact of the peer's.
        val bob = TestPeer("bob").link()
        app.contactManager.invite(bob.id, null)
        assertArrayEquals(app.identityStore.noiseKeyPair.publicKey, bob.expect(RoutingPacket.KIND_INVITE).key)
        // The accept is addressed to the app and carries bob's Noise public key, which must then
        // come back from encryptionKeyFor.
        bob.send(bob.packet(RoutingPacket.KIND_INVITE_ACCEPT, me) { it.copy(key = bob.noise.publicKey) })
        eventually { contact(bob)?.status == "ACCEPTED" }
        assertEquals("bob", contact(bob)!!.displayName)
        assertArrayEquals(bob.noise.publicKey, runBlocking { app.contactManager.encryptionKeyFor(bob.id) })

        // The peer invites: the app hears the request, accepts, and the peer gets the answer.
        val rung = mutableListOf<String>()
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so it is
        // already subscribed to incomingRequests before carol's invite arrives.
        app.appScope.launch(start = CoroutineStart.UNDISPATCHED) {
            app.contactManager.incomingRequests.collect { rung += it.peerId }
        }
        val carol = TestPeer("carol").link()
        // The assertions below use no eventually, so befriend must return only after the app has
        // heard and accepted the invite.
        carol.befriend(app)
        assertEquals(listOf(carol.id), rung)
        assertEquals("ACCEPTED", contact(carol)!!.status)
        assertEquals(true, runBlocking { app.contactManager.isAccepted(carol.id) })
    }

    @Test fun declineAndBlock() {
        val dave = TestPeer("dave").link()
        dave.send(dave.packet(RoutingPacket.KIND_INVITE, me))
        // This invite carries no key copy; reaching PENDING_INCOMING means it is recorded and
        // awaits a decision.
        eventually { contact(dave)?.status == "PENDING_INCOMING" }
        app.contactManager.decline(dave.id)
        dave.expect(RoutingPacket.KIND_INVITE_DECLINE)
        assertEquals("DECLINED", contact(dave)!!.status)

        // A blocked sender's message is refused; the relayed copy reaching dave shows it was handled
        // (delivery here comes first, on the same thread).
        val eve = TestPeer("eve").link()
        eve.befriend(app)
        // Blocking an accepted contact moves its status to BLOCKED, which the next line waits for
        // before eve sends anything.
        app.contactManager.block(eve.id, null)
        eventually { contact(eve)?.status == "BLOCKED" }
        val spam = eve.packet(RoutingPacket.KIND_CHAT, me, "spam")
        eve.send(spam)
        dave.expect(RoutingPacket.KIND_CHAT) { it.id == spam.id }
        // Once the relayed copy has reached dave, no row for the spam id exists in the message
        // table.
        assertNull(runBlocking { app.database.messageDao().find(spam.id) })
    }
}
