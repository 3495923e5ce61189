package com.beldarex.mesh.routing

/**
 * Offline mesh routing.
 *
 *  • Built-in relay: every node forwards packets onward.
 *  • TTL / hop limiting: packets never loop forever.
 *  • Multi-hop delivery: messages traverse a chain of peers.
 *  • Deduplication, so relays don't re-forward seen packets.
 *
 * The engine is pure routing policy — it returns a [RouteDecision] and the
 * transport layer does the actual send.
 */
class MeshRoutingEngine(
  private val localPeerId: String,
  private val seenCache: SeenCache = SeenCache(),
  val maxHops: Int = DEFAULT_MAX_HOPS,
  /**
   * Optional sink fired when a packet survives dedup and is intended for this
   * node.
   */
  var localDelivery: LocalDeliverySink? = null,
) {

  /**
   * Process a packet received from a peer. Performs dedup, local delivery
   * (if addressed to us or to a channel), and decrements TTL for
   * relay forwarding.
   */
  fun onReceive(packet: RoutingPacket): RouteDecision {
    // Origin authentication: a packet whose signature does not match its
    // claimed origin is neither delivered nor relayed, and is not recorded
    // as seen so it cannot shadow the genuine packet.
    if (!PacketSignature.verify(packet)) return RouteDecision.DroppedExpired
    // Dedup: drop packets we've already seen (relay safety).
    if (seenCache.seenOrRecord(packet.id + "@" + packet.ts)) {
      // The key pairs id with timestamp, so a re-stamped packet with the same id counts as new.
      return RouteDecision.DroppedDuplicate
    }
    // Runs after dedup, so an expired packet is still recorded as seen.
    if (packet.ttl <= 0) return RouteDecision.DroppedExpired

    // A null dest means broadcast, so every node treats it as addressed to itself.
    val isForUs = packet.dest == null || packet.dest == localPeerId
    val onChannel = packet.channel != null // mesh hears all channels

    if (isForUs || onChannel) {
      if (packet.dest != null && packet.dest == localPeerId && packet.ttl <= 0) {
        return RouteDecision.DroppedExpired
      }
      // Consume locally — fire the sink, then still relay onward for the
      // rest of the mesh.
      localDelivery?.onLocalDelivery(packet)
      // Local delivery does not stop the flood. A packet arriving with ttl 1 is delivered here,
      // but its copy has ttl 0 and is not relayed.
      val forwarded = packet.copy(
        ttl = packet.ttl - 1,
        hop = packet.hop + 1,
        from = localPeerId,
      )
      return if (forwarded.ttl > 0) RouteDecision.Relay(forwarded)
             else RouteDecision.DroppedExpired
    }

    // Not for us, and not a channel — relay toward destination.
    val relayed = packet.copy(
      ttl = packet.ttl - 1,
      hop = packet.hop + 1,
      from = localPeerId,
    )
    // Only ttl, hop and from change, and the signature excludes them, so the relayed packet still
    // verifies.
    return if (relayed.ttl > 0) RouteDecision.Relay(relayed)
           else RouteDecision.DroppedExpired
  }

  /** Build an outbound packet originating locally. */
  fun originate(
    id: String,
    destinationId: String?,      // null = broadcast
    body: String,
    channelId: String? = null,
    kind: String = RoutingPacket.KIND_CHAT,
    name: String? = null,
  ): RoutingPacket = RoutingPacket(
    id = id,
    origin = localPeerId,
    dest = destinationId,
    channel = channelId,
    ttl = maxHops,
    hop = 0,
    body = body,
    from = null,
    kind = kind,
    name = name,
  )

  companion object {
    // Originated packets start with ttl 10, so a packet is delivered at most 10 hops from its
    // origin.
    const val DEFAULT_MAX_HOPS = 10
  }
}
