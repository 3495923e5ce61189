package com.beldarex.mesh.data

/** Lifecycle of an attachment transfer; [stored] is the word kept in the messages table. */
enum class AttachmentState(val stored: String) {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal values.
     */
    OFFERED("Offered"),
    TRANSFERRING("Transferring"),
    COMPLETE("Complete"),
    FAILED("Failed"),
    CANCELLED("Cancelled"),
}
