package com.beldarex.mesh.transport

/**
 * Decides whether a discovered peer should be dialled.
 */
internal object AutoConnectPolicy {

    /** Default cap on concurrent links. */
    const val DEFAULT_MAX_LINKS = 5

    /**
     * Connect only when the peer is running this protocol and not already linked, not mid-connect,
     * under the link cap, and not serving an active failure backoff.
     *
     * [backoffDue] is `false` while a recent failed attempt is still cooling down.
     */
    fun shouldConnect(
        isMeshNode: Boolean,
        alreadyLinked: Boolean,
        pending: Boolean,
        linkCount: Int,
        backoffDue: Boolean = true,
        maxLinks: Int = DEFAULT_MAX_LINKS,
    ): Boolean =
        isMeshNode && !alreadyLinked && !pending && linkCount < maxLinks && backoffDue
}
