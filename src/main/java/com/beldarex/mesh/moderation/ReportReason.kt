package com.beldarex.mesh.moderation

/**
 * The reasons a user can pick when reporting someone, each with a display label.
 */
enum class ReportReason(val label: String) {
    /**
     * Declaration order fixes values() and ordinal, so reordering entries changes both.
     */
    HARASSMENT("Harassment or bullying"),
    SPAM("Spam or scams"),
    THREATS("Threats or violence"),
    INAPPROPRIATE("Sexual or inappropriate content"),
    IMPERSONATION("Pretending to be someone else"),
    OTHER("Something else"),
}
