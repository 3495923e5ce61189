package com.beldarex.mesh.routing

import com.beldarex.mesh.crypto.Ed25519Signing

/**
 * Originates signed [RoutingPacket]s: it stamps the sender's signing public
 * key, then signs the canonical form, so the recipient (and every relay) can
 * verify provenance.
 */
class PacketOriginator(
  private val routingEngine: MeshRoutingEngine,
  /** This node's Ed25519 signing private key. */
  private val signingKey: ByteArray,
  private val clock: () -> Long = { System.currentTimeMillis() },
) {

  init {
    // Runs before the signerPub initializer below, so an empty key fails here instead of inside
    // key derivation.
    require(signingKey.isNotEmpty()) { "a signing key is required to originate packets" }
  }

  /** The public half of [signingKey] — stamped into outbound packets. */
  val signerPub: ByteArray = Ed25519Signing.publicFromPrivate(signingKey)

  /**
   * Build a signed outbound packet. The timestamp and signing key are stamped
   * first, then [configure] lets the caller adjust the packet before signing,
   * so all of it is part of the signed form.
   */
  fun create(
    id: String,
    destinationId: String?,
    body: String,
    channelId: String? = null,
    kind: String = RoutingPacket.KIND_CHAT,
    name: String? = null,
    configure: (RoutingPacket) -> RoutingPacket = { it },
  ): RoutingPacket {
    // Starts from ttl = maxHops, hop 0 and no last-hop sender.
    val base = routingEngine.originate(
      id = id,
      destinationId = destinationId,
      body = body,
      channelId = channelId,
      kind = kind,
      name = name,
    )
    val stamped = stamp(base)
    // Anything [configure] changes, including ts or signerPub, ends up signed. If it replaces
    // signerPub with a key whose fingerprint is not origin, relays reject the packet.
    val configured = configure(stamped)
    // Signing must be last. Any later change other than to ttl, hop or from breaks verification.
    return PacketSignature.sign(configured, signingKey)
  }

  /** Stamp the outbound timestamp + key and sign an already-built packet. */
  fun build(packet: RoutingPacket): RoutingPacket =
    PacketSignature.sign(
      packet.copy(ts = clock(), signerPub = signerPub),
      signingKey,
    )

  /** Stamp only the timestamp and signing key, unsigned. */
  fun stamp(packet: RoutingPacket): RoutingPacket =
    packet.copy(ts = clock(), signerPub = signerPub)

  /** Encode a signed packet for the wire. */
  fun encode(packet: RoutingPacket): ByteArray = RoutingPacketCodec.encode(packet)
}
