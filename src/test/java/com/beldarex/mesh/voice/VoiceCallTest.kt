/*
 * Runs calls between the app and the test peer bob over loopback and checks both the signalling
 * and the audio. Before each test, the microphone is set to deliver a fixed byte, and every
 * speaker write is recorded in played. ring and talk are reused steps: ring waits for an incoming
 * call to reach RINGING_IN, and talk checks that audio crosses both ways once the call is ACTIVE.
 * Each test then drives voiceCallManager and checks the packet kinds bob receives and the
 * endReason the manager settles on.
 */
package com.beldarex.mesh.voice

import android.content.Context
import android.media.AudioManager
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import com.beldarex.mesh.crypto.NoiseRole
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_CALL_ACCEPT
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_CALL_END
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_CALL_INVITE
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_CALL_REJECT
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

/** Calls between the app and a test peer; Robolectric's AudioRecord, AudioTrack and MediaCodec stand in for the audio hardware. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class VoiceCallTest {
    private lateinit var app: AppContainer
    private lateinit var bob: TestPeer
    private val me get() = app.identity.value.peerId
    private val calls get() = app.voiceCallManager
    /**
     * The voice port comes from a system property; Integer.getInteger returns null when the
     * property is unset.
     */
    private val port get() = Integer.getInteger(AppContainer.VOICE_PORT_PROPERTY)
    /** PCM the app's speaker played. */
    private val played = ConcurrentLinkedQueue<ByteArray>()

    @Before fun start() {
        // The microphone hears a steady tone, one 20 ms read at a time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Parking 20 ms per read paces the microphone like real capture.
                LockSupport.parkNanos(20_000_000)
                // The indexed put writes every byte as MIC without moving the buffer's position.
                repeat(sizeInBytes) { buffer.put(it, MIC) }
                return sizeInBytes
            }
        })
        // Every buffer written to an AudioTrack is kept, empty ones included.
        ShadowAudioTrack.addAudioDataListener { _, pcm, _ -> played.add(pcm) }
        app = TestPeer.startApp()
        // bob is linked and befriended before every test.
        bob = TestPeer("bob").link().also { it.befriend(app) }
    }

    /**
     * clearCodecs drops any decoder a test registered, such as the AAC one below.
     */
    @After fun stop() { TestPeer.stopApp(app); ShadowMediaCodec.clearCodecs() }

    private fun ended(reason: CallEndReason) = eventually { calls.state.value.endReason == reason }

    /** Bob rings the app; returns the call id. */
    private fun ring(): String {
        calls.clear()
        val invite = bob.packet(KIND_CALL_INVITE, me).also { bob.send(it) }
        eventually { calls.state.value.phase == CallPhase.RINGING_IN }
        // The invite's id is the call id that later accept, reject and end packets must carry.
        return invite.id
    }

    /** Audio crosses both ways: the app's microphone reaches bob, bob's frames reach the app's speaker. */
    private fun talk(stream: VoiceStream) {
        eventually { calls.state.value.phase == CallPhase.ACTIVE }
        // The first frame bob hears contains only MIC bytes, proving the app's microphone reached
        // him.
        assertTrue(bob.heard.poll(5, TimeUnit.SECONDS)!!.payload.all { it == MIC })
        // Four frames of 160 BOB bytes each, numbered 0 to 3.
        repeat(4) { stream.send(VoiceFrame(it.toLong(), ByteArray(160) { BOB })) }
        // A non-empty, all-BOB buffer shows bob's frames were played on the app's speaker; empty
        // writes are ignored.
        eventually { played.any { pcm -> pcm.isNotEmpty() && pcm.all { it == BOB } } }
    }

    @Test fun callPlacedAcceptedTalkedMutedAndEndedByEitherSide() {
        // The app calls; bob serves the call, accepts, and the app dials in.
        assertTrue(calls.startCall(bob.id))
        val invite = bob.expect(KIND_CALL_INVITE)
        // Bob listens on the port before sending accept, so the app finds him listening when it
        // dials in.
        val server = VoiceLink.Server(port)
        bob.send(bob.packet(KIND_CALL_ACCEPT, me) { it.copy(id = invite.id) })
        // Bob answered the invite, so he takes the responder role in the stream's handshake.
        val stream = bob.voice(server.accept()!!, NoiseRole.RESPONDER)
        talk(stream)
        calls.toggleMute()
        // The 200 ms pause lets frames already in flight arrive; they are then cleared, and
        // nothing may follow within 300 ms.
        Thread.sleep(200)
        bob.heard.clear()
        assertNull(bob.heard.poll(300, TimeUnit.MILLISECONDS))
        calls.toggleSpeaker()
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // toggleSpeaker switches speakerphone on in the system AudioManager.
        assertTrue(audio.isSpeakerphoneOn)
        calls.endCall()
        bob.expect(KIND_CALL_END) { it.id == invite.id }
        assertEquals(CallEndReason.LOCAL_HUNG_UP, calls.state.value.endReason)
        stream.close()
        server.close()

        // Bob calls; the app answers, already serving when its accept goes out; bob hangs up.
        val call = ring()
        calls.acceptCall()
        bob.expect(KIND_CALL_ACCEPT) { it.id == call }
        // Here the app serves and bob dials, so bob is the initiator.
        talk(bob.voice(VoiceLink.connect("127.0.0.1", port, 1_000)!!, NoiseRole.INITIATOR))
        bob.send(bob.packet(KIND_CALL_END, me) { it.copy(id = call) })
        ended(CallEndReason.REMOTE_HUNG_UP)
    }

    @Test fun receivedAacDecodesWithTheEncodersConfig() {
        // As a phone's AAC decoder: raw frames decode only with the stream's AudioSpecificConfig (AAC-LC, 16 kHz, mono).
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192, object : ShadowMediaCodec.CodecConfig.Codec {
            var config: ByteBuffer? = null
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { config = format.getByteBuffer("csd-0") }
            // Output is produced only when csd-0 equals this two-byte config, so talk passes only
            // if the app configures its decoder with it.
            override fun process(input: ByteBuffer, output: ByteBuffer) { if (config == ByteBuffer.wrap(byteArrayOf(0x14, 0x08))) output.put(input) }
        }))
        ring()
        calls.acceptCall()
        talk(bob.voice(VoiceLink.connect("127.0.0.1", port, 1_000)!!, NoiseRole.INITIATOR))
    }

    @Test fun callsRejectedEitherWay() {
        assertTrue(calls.startCall(bob.id))
        val invite = bob.expect(KIND_CALL_INVITE)
        bob.send(bob.packet(KIND_CALL_REJECT, me) { it.copy(id = invite.id) })
        // Bob's reject ends the app's outgoing call as declined remotely.
        ended(CallEndReason.DECLINED_REMOTELY)

        val call = ring()
        calls.rejectCall()
        bob.expect(KIND_CALL_REJECT) { it.id == call }
        // Rejecting locally sends KIND_CALL_REJECT with the call's id.
        assertEquals(CallEndReason.DECLINED_LOCALLY, calls.state.value.endReason)
    }

    @Test fun unansweredCallStopsRingingOnThePeer() {
        assertTrue(calls.startCall(bob.id))
        val invite = bob.expect(KIND_CALL_INVITE)
        // Waits RING_TIMEOUT_MS plus ten seconds of slack for the app to give up and send
        // KIND_CALL_END.
        bob.expect(KIND_CALL_END, VoiceCallManager.RING_TIMEOUT_MS + 10_000) { it.id == invite.id }
        assertEquals(CallEndReason.NO_ANSWER, calls.state.value.endReason)
    }

    @Test fun callWhoseLinkDropsEndsAsLinkLost() {
        // Accepted, but nobody serves the call: the media link cannot come up.
        assertTrue(calls.startCall(bob.id))
        val invite = bob.expect(KIND_CALL_INVITE)
        bob.send(bob.packet(KIND_CALL_ACCEPT, me) { it.copy(id = invite.id) })
        // Bob accepts but never listens, so the app's media link cannot connect.
        ended(CallEndReason.LINK_LOST)

        // The Wi-Fi Direct link drops mid-call.
        ring()
        calls.acceptCall()
        // The stream is not used further; it only brings the call to ACTIVE.
        bob.voice(VoiceLink.connect("127.0.0.1", port, 1_000)!!, NoiseRole.INITIATOR)
        eventually { calls.state.value.phase == CallPhase.ACTIVE }
        // Dropping bob's link mid-call also ends the call as LINK_LOST.
        bob.unlink()
        ended(CallEndReason.LINK_LOST)
    }

    private companion object {
        /**
         * Two distinct fill bytes, so the test can tell which side any audio came from.
         */
        const val MIC: Byte = 0x5A
        const val BOB: Byte = 0x3C
    }
}
