package com.beldarex.mesh.routing

/** What the node decides to do with one received packet. */
sealed interface RouteDecision {
    /** The packet is addressed to us: deliver locally. */
    data class DeliverLocal(val packet: RoutingPacket) : RouteDecision

    /** New with TTL to spare: forward it, also after a local delivery. */
    data class Relay(val packet: RoutingPacket) : RouteDecision

    /**
     * TTL exhausted or signature invalid: not relayed. A packet for us arriving with ttl 1 is
     * still delivered locally first.
     */
    data object DroppedExpired : RouteDecision

    /** Already seen recently (same msgId): drop to prevent a storm. */
    data object DroppedDuplicate : RouteDecision

    /** Not for us and not to be relayed: drop. */
    data object DroppedNotForUs : RouteDecision
}
