package com.beldarex.mesh.voice

/** Why a call ended — surfaced to the UI ("They declined", "Call dropped", …). */
enum class CallEndReason {
    LOCAL_HUNG_UP,      // we tapped End during the call
    REMOTE_HUNG_UP,     // peer tapped End during the call
    DECLINED_LOCALLY,   // we tapped Decline on the incoming call
    DECLINED_REMOTELY,  // peer tapped Decline on our outgoing call
    NO_ANSWER,          // outgoing call timed out
    LINK_LOST           // the Wi-Fi Direct link dropped mid-call
    ;

    /** Short user-facing message for this reason. */
    val message: String
        get() = when (this) {
            LOCAL_HUNG_UP -> "Call ended"
            REMOTE_HUNG_UP -> "They hung up"
            DECLINED_LOCALLY -> "Call declined"
            DECLINED_REMOTELY -> "They declined"
            NO_ANSWER -> "No answer"
            LINK_LOST -> "Call dropped — Wi-Fi Direct link lost"
        }
}
