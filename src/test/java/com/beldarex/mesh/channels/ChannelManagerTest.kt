/*
 * Tests ChannelManager against linked TestPeer instances: password channels, joining and leaving,
 * roster announcements, and member removal with key rotation. Peers take part by sending channel
 * announce packets built by joinAnnounce and by reading what the app broadcasts, and results are
 * checked in the channel and member tables. The key checks derive the key with ChannelKey on the
 * peer side and compare it, as lowercase hex, with the keyHex the app stores.
 */
package com.beldarex.mesh.channels

import com.beldarex.mesh.crypto.ChannelKey
import com.beldarex.mesh.crypto.ChannelRotation
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class ChannelManagerTest {
    private lateinit var app: AppContainer
    private val channels get() = app.channelManager
    private val dao get() = app.database.channelDao()

    @Before fun start() { app = TestPeer.startApp() }
    @After fun stop() = TestPeer.stopApp(app)

    /**
     * Two lowercase hex digits per byte. For example, the bytes 10 and -1 give "0aff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** What [ChannelManager.join] broadcasts: the channel's announce, from the joiner. */
    private fun joinAnnounce(peer: TestPeer, channelId: String, salt: ByteArray, keyCheck: String) =
        peer.packet(RoutingPacket.KIND_CHANNEL_ANNOUNCE, null, keyCheck, channelId) { it.copy(data = salt) }

    @Test fun passwordChannelCreateJoinAndLeave() {
        val bob = TestPeer("bob").link()
        val created = runBlocking { channels.create("ops", "s3cret") }
        val announce = bob.expect(RoutingPacket.KIND_CHANNEL_ANNOUNCE) { it.channel == created }
        // The announce carries the salt in data and the check of the derived key in body, so a
        // peer can test a password without ever receiving the key.
        assertEquals(announce.body, ChannelKey.keyCheck(ChannelKey.derive("s3cret".toCharArray(), announce.data!!)))

        // Bob's channel: the wrong password is refused, the right one joins, and leaving forgets it.
        val salt = ChannelKey.randomSalt()
        val key = ChannelKey.derive("pw".toCharArray(), salt)
        bob.send(joinAnnounce(bob, "bobs", salt, ChannelKey.keyCheck(key)))
        eventually { channels.discovered.value.any { it.channelId == "bobs" } }
        val found = channels.discovered.value.first { it.channelId == "bobs" }
        // A wrong password fails the key check and leaves no row.
        assertFalse(runBlocking { channels.join(found, "nope") })
        assertNull(runBlocking { dao.find("bobs") })
        assertTrue(runBlocking { channels.join(found, "pw") })
        assertEquals(hex(key), runBlocking { dao.find("bobs") }!!.keyHex)
        runBlocking { channels.leave("bobs") }
        assertNull(runBlocking { dao.find("bobs") })
    }

    @Test fun aMemberWhoseOwnerIsUnknownSendsNoRosterNamingItselfOwner() {
        val bob = TestPeer("bob").link()
        // The announce carries no key check, and the channel is joined below with a null password.
        bob.send(bob.packet(RoutingPacket.KIND_CHANNEL_ANNOUNCE, null, channel = "field"))
        eventually { channels.discovered.value.any { it.channelId == "field" } }
        assertTrue(runBlocking { channels.join(channels.discovered.value.first(), null) })
        // What announceAll sends on a new link, then one more announce to mark the end.
        runBlocking { channels.announceRoster("field"); channels.announce("field") }
        val sent = mutableListOf<RoutingPacket>()
        // poll waits up to 10 s for each packet and returns null on timeout, which !! turns into a
        // failure. Everything before the second announce came from announceRoster.
        while (sent.count { it.kind == RoutingPacket.KIND_CHANNEL_ANNOUNCE } < 2) sent += bob.received.poll(10, TimeUnit.SECONDS)!!
        assertTrue(sent.none { it.kind == RoutingPacket.KIND_CHANNEL_ROSTER })
    }

    @Test fun ownerRemovesMemberKeyRotatesAndMembersReadTheChannel() {
        val bob = TestPeer("bob").link()
        val carol = TestPeer("carol").link()
        bob.befriend(app)
        val id = runBlocking { channels.create("ops", "pw") }
        val channel = runBlocking { dao.find(id) }!!
        // The stored salt is hex. Each pair of characters is parsed in base 16 back to a byte, so
        // "0a" gives 10.
        val salt = ByteArray(channel.salt!!.length / 2) { channel.salt!!.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // Each peer joins by announcing the channel with the matching salt and key check.
        listOf(bob, carol).forEach { it.send(joinAnnounce(it, id, salt, channel.keyCheck!!)) }
        eventually { app.database.channelMemberDao().forChannel(id).map { it.peerId }.containsAll(listOf(bob.id, carol.id)) }

        runBlocking { channels.removeMember(id, carol.id) }
        // The removed member is told by a remove packet whose body is its own id.
        assertEquals(carol.id, carol.expect(RoutingPacket.KIND_CHANNEL_REMOVE).body)
        val rotation = bob.expect(RoutingPacket.KIND_CHANNEL_KEY_ROTATION) { it.channel == id }
        // The rotation is sealed to bob's Noise key, and the third unpacked field is the new
        // channel key.
        val (_, _, key) = ChannelRotation.unpack(ChannelRotation.openForMember(bob.noise.privateKey, rotation.data!!))
        val rotated = runBlocking { dao.find(id) }!!
        assertEquals(rotated.keyHex, hex(key))
        assertEquals(channel.epoch + 1, rotated.epoch)

        // A channel message goes out under the new key and the member reads it; the member's reply reads here.
        val sent = runBlocking { app.messageRouter.sendMessage(null, id, "after rotation") }!!
        val chat = bob.expect(RoutingPacket.KIND_CHAT) { it.id == sent }
        assertEquals("AES256GCM_CHANNEL", chat.enc)
        assertArrayEquals("after rotation".toByteArray(), ChannelKey.decrypt(key, Base64.getDecoder().decode(chat.body)))
        // The peer encrypts the reply with the rotated key and sends it as base64 with the channel
        // encryption tag.
        val reply = bob.packet(RoutingPacket.KIND_CHAT, null, channel = id, body = Base64.getEncoder()
            .encodeToString(ChannelKey.encrypt(key, "roger".toByteArray()))) { it.copy(enc = "AES256GCM_CHANNEL") }
        bob.send(reply)
        eventually { runBlocking { app.database.messageDao().find(reply.id) }?.body == "roger" }
    }
}
