package com.beldarex.mesh.voice

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.beldarex.mesh.crypto.IdentityStore
import com.beldarex.mesh.crypto.NoiseRole
import com.beldarex.mesh.crypto.NoiseSession
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.routing.MeshRoutingEngine
import com.beldarex.mesh.routing.PacketOriginator
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.transport.TransportManager
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Voice-call orchestrator.
 *
 * Owns one call at a time and is the only place the radio, signaling and audio
 * layers meet. It runs the [CallStateMachine], sends signed
 * CALL_INVITE/ACCEPT/REJECT/END signaling as routed packets, and opens the
 * Wi-Fi Direct duplex audio stream once the call is accepted.
 *
 * Roles (deterministic, no negotiation):
 *  - **callee** runs the [VoiceLink.Server] and waits for one connection.
 *  - **caller** dials it at [groupOwnerAddress].
 */
@Suppress("TooManyFunctions")
class VoiceCallManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val transportManager: TransportManager,
    private val routingEngine: MeshRoutingEngine,
    private val identityStore: IdentityStore,
    private val localPeerId: String,
    private val onCallChanged: (CallState) -> Unit = {},
    /** Where the caller dials the callee: the Wi-Fi Direct group owner. */
    private val groupOwnerAddress: String = GROUP_OWNER_ADDRESS,
    /** The TCP port the callee serves the call on. */
    private val voicePort: Int = VoiceLink.VOICE_PORT,
) {
    private val originator = PacketOriginator(routingEngine, identityStore.signingKeyPair.privateKey)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    val machine = CallStateMachine()
    val state: StateFlow<CallState> = machine.state

    private var server: VoiceLink.Server? = null
    private var socket: Socket? = null
    private var engine: VoiceEngine? = null
    private var stream: VoiceStream? = null
    private var mediaJob: Job? = null
    private var ringTimeoutJob: Job? = null

    // --- Outgoing (caller) ---

    /** Initiate a call to [peerId]. No-op if a call is live or the peer is not Wi-Fi-linked. */
    fun startCall(peerId: String): Boolean {
        // Only one call at a time. Any live phase blocks a new one.
        if (machine.state.value.phase.isLive) return false
        if (!canCall(peerId)) {
            Log.i(TAG, "Cannot call $peerId: no Wi-Fi Direct link")
            return false
        }
        val callId = UUID.randomUUID().toString()
        machine.reduce(CallEvent.Outgoing(peerId, nameFor(peerId), callId))
        notifyChanged()
        sendSignal(RoutingPacket.KIND_CALL_INVITE, peerId, callId)
        ringTimeoutJob = scope.launch {
            delay(RING_TIMEOUT_MS)
            // The timer always fires after the delay. The phase check keeps it from ending a call
            // that was accepted or ended in the meantime.
            if (machine.state.value.phase == CallPhase.RINGING_OUT) {
                machine.reduce(CallEvent.TimedOut)
                // The callee has no timeout of its own: it stops ringing when told.
                sendSignal(RoutingPacket.KIND_CALL_END, peerId, callId)
                teardown()
                notifyChanged()
            }
        }
        return true
    }

    // --- Incoming (callee) ---

    fun acceptCall() {
        val s = machine.state.value
        if (s.phase != CallPhase.RINGING_IN) return
        val peerId = s.peerId ?: return
        val callId = s.callId ?: return
        machine.reduce(CallEvent.AcceptLocal)
        notifyChanged()
        // The server listens before the caller hears the accept, so its dial is never refused.
        startMediaServer()
        sendSignal(RoutingPacket.KIND_CALL_ACCEPT, peerId, callId)
    }

    fun rejectCall() {
        val s = machine.state.value
        if (s.phase != CallPhase.RINGING_IN) return
        machine.reduce(CallEvent.RejectLocal)
        // A missing call id is sent as an empty string.
        s.peerId?.let { sendSignal(RoutingPacket.KIND_CALL_REJECT, it, s.callId.orEmpty()) }
        teardown()
        notifyChanged()
    }

    /** End the current call (either side, any live phase). */
    fun endCall() {
        val s = machine.state.value
        if (!s.phase.isLive) return
        machine.reduce(CallEvent.EndLocal)
        s.peerId?.let { sendSignal(RoutingPacket.KIND_CALL_END, it, s.callId.orEmpty()) }
        teardown()
        notifyChanged()
    }

    fun toggleMute() {
        machine.reduce(CallEvent.ToggleMute)
        engine?.muted = machine.state.value.muted
        notifyChanged()
    }

    fun toggleSpeaker() {
        machine.reduce(CallEvent.ToggleSpeaker)
        engine?.speakerOn = machine.state.value.speakerOn
        VoiceEngine.applyRoute(audioManager, machine.state.value.speakerOn)
        notifyChanged()
    }

    /** Reset the state machine once the call has ended or is idle. */
    fun clear() {
        // Reset runs only from ENDED or IDLE, so clear never drops a live call.
        if (machine.state.value.phase == CallPhase.ENDED || machine.state.value.phase == CallPhase.IDLE) {
            machine.reduce(CallEvent.Reset)
            notifyChanged()
        }
    }

    // --- Signaling ingress ---

    /** Handles incoming voice-signaling [RoutingPacket.kind]s. */
    fun onIncoming(packet: RoutingPacket) = when (packet.kind) {
        RoutingPacket.KIND_CALL_INVITE -> onInvite(packet)
        RoutingPacket.KIND_CALL_ACCEPT -> onAccept(packet)
        RoutingPacket.KIND_CALL_REJECT -> onRemoteReject(packet)
        RoutingPacket.KIND_CALL_END -> onRemoteEnd(packet)
        else -> Unit
    }

    private fun onInvite(packet: RoutingPacket) {
        // A busy callee sends no reject, so the caller is released only by its own ring timeout.
        if (machine.state.value.phase.isLive) return // busy
        val name = packet.name ?: nameFor(packet.origin)
        // The packet id becomes the call id, matching the id the caller sent with CALL_INVITE.
        machine.reduce(CallEvent.Incoming(packet.origin, name, packet.id))
        notifyChanged()
    }

    private fun onAccept(packet: RoutingPacket) {
        // Signaling for any other call id is ignored, so stale packets from an earlier call cannot
        // change this one.
        if (machine.state.value.callId != packet.id) return
        machine.reduce(CallEvent.AcceptRemote)
        notifyChanged()
        // The callee runs the server, so the caller dials the group-owner address.
        startMediaClient(groupOwnerAddress)
    }

    private fun onRemoteReject(packet: RoutingPacket) {
        if (machine.state.value.callId != packet.id) return
        machine.reduce(CallEvent.RejectRemote)
        teardown()
        notifyChanged()
    }

    private fun onRemoteEnd(packet: RoutingPacket) {
        if (machine.state.value.callId != packet.id) return
        machine.reduce(CallEvent.EndRemote)
        teardown()
        notifyChanged()
    }

    // --- Media plane ---

    private fun startMediaServer() {
        // Cancels any earlier attempt so only one media job owns the server, socket and engine.
        mediaJob?.cancel()
        val srv = VoiceLink.Server(voicePort).also { server = it }
        mediaJob = scope.launch {
            if (!srv.isListening()) {
                endForLinkLoss()
                return@launch
            }
            val accepted = srv.accept()
            if (accepted == null) {
                endForLinkLoss()
                return@launch
            }
            // The callee is always the Noise responder and the caller the initiator, so both
            // sides' roles must stay mirrored.
            val session = VoiceLink.handshake(accepted, NoiseRole.RESPONDER, identityStore.noiseKeyPair)
            if (session == null) {
                endForLinkLoss()
                return@launch
            }
            attachStream(accepted, session)
        }
    }

    private fun startMediaClient(goIp: String) {
        mediaJob?.cancel()
        mediaJob = scope.launch {
            val s = VoiceLink.connect(goIp, voicePort)
            if (s == null) {
                endForLinkLoss()
                return@launch
            }
            val session = VoiceLink.handshake(s, NoiseRole.INITIATOR, identityStore.noiseKeyPair)
            if (session == null) {
                endForLinkLoss()
                return@launch
            }
            attachStream(s, session)
        }
    }

    private fun attachStream(connected: Socket, session: NoiseSession) {
        // Stored before the liveness check so teardown can still reach it. If the call ended while
        // the handshake ran, the socket is closed here and no audio starts.
        socket = connected
        if (!machine.state.value.phase.isLive) {
            runCatching { connected.close() }
            return
        }
        // The capture callback reads the stream field at send time, so frames captured before the
        // stream is assigned, or after teardown nulls it, are dropped.
        val eng = VoiceEngine { frame -> stream?.send(frame) }.also { engine = it }
        stream = VoiceStream(
            connected,
            session,
            { frame -> eng.play(frame) },
        ).also { it.start() }
        // Speaker choice is applied before playback starts, so a toggle made while ringing carries
        // into the call.
        eng.speakerOn = machine.state.value.speakerOn
        VoiceEngine.applyRoute(audioManager, machine.state.value.speakerOn)
        eng.startPlayback()
        eng.startCapture()
        // MediaConnected is reported only after both audio directions are running.
        machine.reduce(CallEvent.MediaConnected(System.currentTimeMillis()))
        notifyChanged()
    }

    /** Media plane failed to come up → end the call gracefully, as a lost link. */
    private fun endForLinkLoss() {
        if (!machine.state.value.phase.isLive) return
        machine.reduce(CallEvent.LinkLost)
        // If LinkLost from the current phase does not reach ENDED, Reset is applied so no live
        // phase outlives the teardown below.
        if (machine.state.value.phase != CallPhase.ENDED) machine.reduce(CallEvent.Reset)
        teardown()
        notifyChanged()
    }

    /** A Wi-Fi Direct link dropped — if it carried the call, end it. */
    fun onLinkLost(peerId: String) {
        if (machine.state.value.peerId == peerId && machine.state.value.phase.isLive) {
            // The stored state carries LINK_LOST, so the call screen says the link was lost.
            machine.reduce(CallEvent.LinkLost)
            // Report the end cause before teardown.
            notifyChanged()
            teardown()
        }
    }

    private fun teardown() {
        ringTimeoutJob?.cancel()
        ringTimeoutJob = null
        mediaJob?.cancel()
        mediaJob = null
        stream?.close()
        stream = null
        engine?.close()
        engine = null
        // close may throw, and teardown must still release the server and the audio route.
        runCatching { socket?.close() }
        socket = null
        server?.close()
        server = null
        // The route is reset on every teardown, including timeout and reject paths where no media
        // ran.
        VoiceEngine.resetRoute(audioManager)
    }

    // --- Helpers ---

    /** A call can start only over a Wi-Fi-linked peer. */
    fun canCall(peerId: String): Boolean {
        val wifi = transportManager.availableTransports()
            .firstOrNull { it.type == TransportType.WIFI_DIRECT } ?: return false
        return peerId in wifi.linkedPeerIds()
    }

    private fun sendSignal(kind: String, to: String, callId: String) {
        // The text is empty because the signal is carried entirely in kind and id.
        val pkt = originator.create(id = callId, destinationId = to, body = "", kind = kind)
        transportManager.sendToPeer(to, originator.encode(pkt))
    }

    private fun nameFor(peerId: String): String? = transportManager.peers.value[peerId]?.displayName

    private fun notifyChanged() = onCallChanged(machine.state.value)

    companion object {
        private const val TAG = "VoiceCallManager"

        /** The Wi-Fi Direct group owner's address, which the caller dials by default. */
        const val GROUP_OWNER_ADDRESS = "192.168.49.1"

        /** Unanswered-call ring timeout. */
        const val RING_TIMEOUT_MS = 30_000L
    }
}
