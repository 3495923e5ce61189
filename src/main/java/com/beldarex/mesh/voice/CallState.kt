package com.beldarex.mesh.voice

/**
 * Immutable snapshot of the current call.
 */
data class CallState(
    val phase: CallPhase = CallPhase.IDLE,
    /** Peer id of the remote party, or null when idle. */
    val peerId: String? = null,
    /** Display name of the remote party, best-effort. */
    val peerName: String? = null,
    /** Stable id for this call. */
    val callId: String? = null,
    val muted: Boolean = false,
    val speakerOn: Boolean = false,
    /** Wall-clock ms when the call reached ACTIVE. 0 = n/a. */
    val startedAt: Long = 0L,
    /** Set when phase == ENDED — why the call ended. */
    val endReason: CallEndReason? = null
)
