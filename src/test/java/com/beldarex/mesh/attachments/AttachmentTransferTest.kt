/*
 * Tests file transfer between the app and a linked, befriended TestPeer in both directions,
 * checking the packets on the wire and the message rows the app keeps. Outgoing files go through
 * MessageRouter.sendAttachment and are opened by receiveFile with the peer's Noise private key.
 * Incoming files are built by sendFile and sealed to the app's Noise public key. Each transfer is
 * an offer, numbered sealed chunks and a done packet, after which the rows are checked for state,
 * progress, path, size and duration. A fresh app container is started before each test and stopped
 * after it.
 */
package com.beldarex.mesh.attachments

import android.media.MediaMetadataRetriever
import com.beldarex.mesh.crypto.AttachmentCrypto
import com.beldarex.mesh.data.AttachmentState
import com.beldarex.mesh.data.MessageType
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.routing.MessageRouter.AttachmentOutcome
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_DELETE
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_FILE_CANCEL
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_FILE_CHUNK
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_FILE_DONE
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_FILE_OFFER
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import java.io.File
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class AttachmentTransferTest {
    private lateinit var app: AppContainer
    /**
     * These getters read app on each use, because app is only assigned in start.
     */
    private val me get() = app.identity.value.peerId
    private val dao get() = app.database.messageDao()
    private val files get() = RuntimeEnvironment.getApplication().filesDir

    @Before fun start() { app = TestPeer.startApp() }
    @After fun stop() = TestPeer.stopApp(app)

    private fun row(id: String) = runBlocking { dao.find(id) }
    private fun friend() = TestPeer("bob").link().also { it.befriend(app) }

    /** What this peer reassembles of the app's next file, opened with its own key. */
    private fun TestPeer.receiveFile(): ByteArray {
        val offer = expect(KIND_FILE_OFFER)
        assertEquals("X25519_AESGCM_ATTACHMENT", offer.enc)
        assertTrue(offer.total > 1)
        // The chunk key is derived from the peer's private key and the ephemeral public key
        // carried in the offer.
        val key = AttachmentCrypto.beginReceive(noise.privateKey, offer.ephemeralKey!!)
        // Chunks are keyed by seq and each is opened with its own seq, so they reassemble in order
        // even if they arrive out of order.
        val chunks = List(offer.total) { expect(KIND_FILE_CHUNK) }.associate { it.seq to AttachmentCrypto.openChunk(key, it.seq, it.data!!) }
        expect(KIND_FILE_DONE)
        return AttachmentChunker.reassemble(chunks, offer.total)!!
    }

    /** This peer sends the app a file as transfer [id], sealed to the app's key, in 40 000-byte chunks. */
    private fun TestPeer.sendFile(id: String, name: String, mime: String, bytes: ByteArray) {
        val sealing = AttachmentCrypto.beginSend(app.identityStore.noiseKeyPair.publicKey)
        val parts = AttachmentChunker.split(bytes, 40_000)
        // The offer announces the chunk count, name, mime type, size and the ephemeral key the app
        // needs to open the chunks.
        send(packet(KIND_FILE_OFFER, me) {
            it.copy(id = id, total = parts.size, fileName = name, mime = mime, size = bytes.size.toLong(),
                enc = "X25519_AESGCM_ATTACHMENT", ephemeralKey = sealing.ephemeralPublicKey)
        })
        parts.forEachIndexed { i, part ->
            send(packet(KIND_FILE_CHUNK, me) { it.copy(id = "$id#$i", seq = i, total = parts.size, data = AttachmentCrypto.sealChunk(sealing.key, i, part)) })
        }
        send(packet(KIND_FILE_DONE, me) { it.copy(id = "$id#done", total = parts.size) })
    }

    @Test fun fileGoesOutSealedInChunksAndIsCancelledMidway() {
        val bob = friend()
        // Seeded random bytes, so the content is the same on every run.
        val photo = Random(1).nextBytes(200_000)
        val local = File(files, "photo.jpg").apply { writeBytes(photo) }
        // local.path is stored with the message, and the retention sweep below deletes that file.
        val (id, outcome) = runBlocking { app.messageRouter.sendAttachment(bob.id, "photo.jpg", "image/jpeg", photo, local.path) }!!
        assertEquals(AttachmentOutcome.Sent, outcome)
        assertArrayEquals(photo, bob.receiveFile())
        assertEquals(AttachmentState.COMPLETE.stored, row(id)!!.attachmentState)
        assertEquals(100, row(id)!!.transferProgress)

        // Once the message expires, the sweep takes its file with it.
        runBlocking { dao.upsert(row(id)!!.copy(timestamp = 0)) }
        runBlocking { app.sweepRetentionNow() }
        assertFalse(local.exists())

        // A big file cancelled after its first chunk: the peer is told, the row says cancelled.
        val sending = app.appScope.async {
            // 4 shl 20 is 4 194 304 bytes. The send runs in async on appScope so the test can
            // cancel it while chunks are still going out.
            app.messageRouter.sendAttachment(bob.id, "big.bin", "application/octet-stream", ByteArray(4 shl 20))
        }
        val offer = bob.expect(KIND_FILE_OFFER)
        bob.expect(KIND_FILE_CHUNK)
        // Cancelled once the peer has seen the first chunk.
        app.attachmentTransferManager.cancel(offer.id)
        bob.expect(KIND_FILE_CANCEL) { it.id == offer.id + "#cancel" }
        assertEquals(AttachmentOutcome.Cancelled, runBlocking { sending.await() }!!.second)
        assertEquals(AttachmentState.CANCELLED.stored, row(offer.id)!!.attachmentState)
    }

    @Test fun receivedVoiceNoteIsStoredWithItsDurationAndGoesWithItsRecall() {
        val bob = friend()
        val announced = mutableListOf<String>()
        // UNDISPATCHED starts collecting before launch returns, so the collector is in place
        // before the file is sent.
        app.appScope.launch(start = CoroutineStart.UNDISPATCHED) {
            app.messageRouter.delivered.collect { announced += it.message.id }
        }
        val id = UUID.randomUUID().toString()
        val path = File(files, "attachments/${id}_note.m4a").absolutePath
        // The shadow returns a duration of 4200 ms for the path the note will be written to. It is
        // registered before the file exists.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200")
        val note = Random(2).nextBytes(100_000)
        bob.sendFile(id, "note.m4a", "audio/mp4", note)
        eventually { row(id)?.attachmentState == AttachmentState.COMPLETE.stored }
        val row = row(id)!!
        assertEquals(path, row.attachmentPath)
        assertArrayEquals(note, File(path).readBytes())
        // Split at 40 000 bytes, the 100 000-byte note arrives in three chunks. Its size and the
        // shadow's duration are stored as given.
        assertEquals(listOf(100_000L, 4200L), listOf(row.attachmentSize, row.durationMs))
        assertEquals(listOf("audio/mp4", MessageType.VOICE.name), listOf(row.attachmentMime, row.messageType))
        eventually { id in announced }

        // A delete packet names the message in ackFor, and both the row and the stored file must
        // go.
        bob.send(bob.packet(KIND_DELETE, me) { it.copy(ackFor = id) })
        eventually { row(id) == null && !File(path).exists() }
    }

    @Test fun offerOfMoreChunksThanTheSizeCapAllowsIsIgnored() {
        val bob = friend()
        val huge = UUID.randomUUID().toString()
        // An offer claiming 20 000 000 chunks exceeds the cap, so it must leave no row behind.
        bob.send(bob.packet(KIND_FILE_OFFER, me) { it.copy(id = huge, total = 20_000_000, fileName = "big.bin", size = 1) })
        val id = UUID.randomUUID().toString()
        // Waiting for a normal transfer to complete gives the app time to handle the oversized
        // offer before its row is checked.
        bob.sendFile(id, "small.bin", "application/octet-stream", Random(3).nextBytes(1000))
        eventually { row(id)?.attachmentState == AttachmentState.COMPLETE.stored }
        assertEquals(null, row(huge))
    }
}
