package com.beldarex.mesh.transport

import com.beldarex.mesh.model.Peer

/**
 * Keeps a brief grace window between "not in a scan this tick" and evicting a peer.
 *
 * Peers still known are kept and marked online; peers missing from [prune]'s known set are kept
 * offline while their last sighting is within the grace window, and dropped after it. Pure and
 * clock-free (the clock is a parameter).
 */
internal object PeerRetention {
    /** Default grace window a missing peer is kept before eviction. */
    const val DEFAULT_GRACE_MS = 30_000L

    fun prune(
        peers: Map<String, Peer>,
        stillKnown: Set<String>,
        now: Long,
        graceMs: Long = DEFAULT_GRACE_MS,
    ): Map<String, Peer> {
        // Returns the input itself, with no copy.
        if (peers.isEmpty()) return peers
        val kept = LinkedHashMap<String, Peer>(peers.size)
        for ((id, peer) in peers) {
            when {
                // Copies only when the flag actually changes.
                id in stillKnown -> kept[id] = if (peer.isVisible) peer else peer.copy(isVisible = true)
                // The boundary is inclusive. With lastSeen = 100_000 and graceMs = 30_000, the
                // peer is kept offline at now = 130_000 and dropped at 130_001. A peer in
                // stillKnown is kept whatever its lastSeen.
                now - peer.lastSeen <= graceMs -> kept[id] = peer.copy(isVisible = false)
                // Stale and unseen past the grace window: evicted.
            }
        }
        return kept
    }
}
