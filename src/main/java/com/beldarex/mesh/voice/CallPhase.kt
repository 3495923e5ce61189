package com.beldarex.mesh.voice

/** Lifecycle phase of a call. */
enum class CallPhase {
    IDLE,
    RINGING_OUT,   // we called someone else; waiting for them to accept / time out
    RINGING_IN,    // someone called us
    CONNECTING,    // accepted; connecting audio
    ACTIVE,        // talking
    ENDED,         // call just ended (carries an [CallState.endReason])
    /**
     * IDLE and ENDED are not live, so isLive is false before a call starts and after it finishes.
     */
    ;

    /** True while the call is ringing, connecting or active. */
    val isLive: Boolean
        get() = this == RINGING_OUT || this == RINGING_IN ||
            this == CONNECTING || this == ACTIVE
}
