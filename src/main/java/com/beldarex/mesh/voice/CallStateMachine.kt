package com.beldarex.mesh.voice

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pure call state machine. Everything here is synchronous.
 *
 * Illegal transitions are **ignored, not thrown**: an event that arrives in the
 * wrong phase leaves the state unchanged.
 */
class CallStateMachine {

    private val _state = MutableStateFlow(CallState())

    /** Observable call state for the UI. */
    val state: StateFlow<CallState> = _state.asStateFlow()

    /** True once the local side initiated the call. */
    var isCaller: Boolean = false
        private set

    fun reduce(event: CallEvent) {
        // One snapshot is read per event. Every guarded branch returns before the assignment, so
        // an illegal event never writes the flow.
        val cur = _state.value
        _state.value = when (event) {
            is CallEvent.Outgoing -> {
                if (cur.phase.isLive) return          // can't place a call mid-call
                // This runs only after the guard passes, so an ignored Outgoing leaves isCaller
                // unchanged.
                isCaller = true
                CallState(
                    phase = CallPhase.RINGING_OUT,
                    peerId = event.peerId,
                    peerName = event.peerName,
                    callId = event.callId,
                )
            }
            is CallEvent.Incoming -> {
                if (cur.phase.isLive) return          // ignore a second ring
                isCaller = false
                CallState(
                    phase = CallPhase.RINGING_IN,
                    peerId = event.peerId,
                    peerName = event.peerName,
                    callId = event.callId,
                )
            }
            CallEvent.AcceptLocal -> {
                if (cur.phase != CallPhase.RINGING_IN) return
                cur.copy(phase = CallPhase.CONNECTING)
            }
            CallEvent.RejectLocal -> {
                if (cur.phase != CallPhase.RINGING_IN) return
                cur.ended(CallEndReason.DECLINED_LOCALLY)
            }
            CallEvent.AcceptRemote -> {
                if (cur.phase != CallPhase.RINGING_OUT) return
                cur.copy(phase = CallPhase.CONNECTING)
            }
            CallEvent.RejectRemote -> {
                if (cur.phase != CallPhase.RINGING_OUT) return
                cur.ended(CallEndReason.DECLINED_REMOTELY)
            }
            is CallEvent.MediaConnected -> {
                // Media may come up straight from either ringing phase, skipping CONNECTING.
                // startedAt is the event's own timestamp, not a clock read made here.
                if (cur.phase !in setOf(CallPhase.CONNECTING, CallPhase.RINGING_IN, CallPhase.RINGING_OUT)) {
                    return
                }
                cur.copy(phase = CallPhase.ACTIVE, startedAt = event.now)
            }
            CallEvent.EndLocal -> {
                if (!cur.phase.isLive) return
                cur.ended(CallEndReason.LOCAL_HUNG_UP)
            }
            CallEvent.EndRemote -> {
                if (!cur.phase.isLive) return
                cur.ended(CallEndReason.REMOTE_HUNG_UP)
            }
            CallEvent.TimedOut -> {
                // Only an outgoing ring can time out. A timeout during RINGING_IN or any later
                // phase is ignored.
                if (cur.phase != CallPhase.RINGING_OUT) return
                cur.ended(CallEndReason.NO_ANSWER)
            }
            CallEvent.ToggleMute -> {
                if (!cur.phase.isLive) return
                cur.copy(muted = !cur.muted)
            }
            CallEvent.ToggleSpeaker -> {
                if (!cur.phase.isLive) return
                cur.copy(speakerOn = !cur.speakerOn)
            }
            CallEvent.Reset -> {
                // Reset has no phase guard: it also clears a live call and sets isCaller back to
                // false.
                isCaller = false
                CallState()
            }
        }
    }

    /**
     * Only phase and endReason change. Peer, callId, mute and speaker values carry over into
     * ENDED.
     */
    private fun CallState.ended(reason: CallEndReason) =
        copy(phase = CallPhase.ENDED, endReason = reason)
}
