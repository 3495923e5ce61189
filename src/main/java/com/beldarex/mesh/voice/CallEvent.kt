package com.beldarex.mesh.voice

/** Inputs to the call state machine. */
sealed interface CallEvent {
    /** Local user placed a call to [peerId]. [callId] identifies the session. */
    data class Outgoing(
        val peerId: String,
        val peerName: String?,
        val callId: String,
    ) : CallEvent

    /** A remote peer is calling us. [callId] identifies the session. */
    data class Incoming(
        val peerId: String,
        val peerName: String?,
        val callId: String,
    ) : CallEvent

    /** Local user accepted the ringing incoming call. */
    data object AcceptLocal : CallEvent

    /** Local user pressed Decline. */
    data object RejectLocal : CallEvent

    /** Local user pressed End on an active or ringing call. */
    data object EndLocal : CallEvent

    /** The remote peer accepted our outgoing call. */
    data object AcceptRemote : CallEvent

    /** The remote peer declined our outgoing call. */
    data object RejectRemote : CallEvent

    /** The remote peer ended an active call. */
    data object EndRemote : CallEvent

    /** Local user toggled mute. */
    data object ToggleMute : CallEvent

    /** Local user toggled speaker. */
    data object ToggleSpeaker : CallEvent

    /** Audio came up — call is now active. [now] = startedAt. */
    data class MediaConnected(val now: Long) : CallEvent

    /** The link carrying the call dropped, or the call's media link could not be set up. */
    data object LinkLost : CallEvent

    /** The outgoing call's ring timed out. */
    data object TimedOut : CallEvent

    /** Returns to [CallPhase.IDLE]. */
    data object Reset : CallEvent
}
