package com.beldarex.mesh.routing

/** What the node decides to do with one received packet. */
sealed interface RouteDecision {
    /** The packet is addressed to us: deliver locally. */
    data class DeliverLocal(val packet: RoutingPacket) : RouteDecision

    /** Not for us and new: forward it. */
    data class Relay(val packet: RoutingPacket) : RouteDecision

    /** TTL exhausted: drop without delivery or relay. */
    data object DroppedExpired : RouteDecision

    /** Already seen recently (same msgId): drop to prevent a storm. */
    data object DroppedDuplicate : RouteDecision

    /** Not for us and not to be relayed: drop. */
    data object DroppedNotForUs : RouteDecision
}
