package com.beldarex.mesh.routing

/**
 * Hook fired by [MeshRoutingEngine] when a packet is intended for this node.
 */
fun interface LocalDeliverySink {
  /**
   * Called synchronously inside onReceive, only for packets that passed signature, dedup and TTL
   * checks.
   */
  fun onLocalDelivery(packet: RoutingPacket)
}
