package com.beldarex.mesh.data

/** Lifecycle of an attachment transfer. */
enum class AttachmentState {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal values.
     */
    OFFERED,
    TRANSFERRING,
    COMPLETE,
    FAILED,
    CANCELLED,
}
