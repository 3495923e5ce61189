package com.beldarex.mesh.routing

import com.beldarex.mesh.crypto.Ed25519Signing
import com.beldarex.mesh.crypto.NoiseCrypto

/**
 * Packet-origin authentication shared by every relay node and the origin device.
 *
 * The origin Ed25519-signs the canonical packet, and every relay verifies the
 * signature against the carried signing public key, whose fingerprint must
 * match the packet's `origin` — a forged `origin` is rejected at the first hop.
 */
object PacketSignature {

  /**
   * The canonical signed form: the packet with ttl and hop zeroed, the last-hop
   * [RoutingPacket.from] cleared (these change at every relay) and the
   * signature emptied.
   */
  fun canonicalBytes(packet: RoutingPacket): ByteArray {
    // Relays rewrite ttl, hop and from, so zeroing them keeps the signature valid across hops. The
    // signature is emptied because it cannot cover itself.
    val unsigned = packet.copy(
      ttl = 0,
      hop = 0,
      from = null,
      signature = ByteArray(0),
    )
    return RoutingPacketCodec.encode(unsigned)
  }

  /** Sign [packet] with [privateKey]. */
  fun sign(packet: RoutingPacket, privateKey: ByteArray): RoutingPacket {
    val sig = Ed25519Signing.sign(privateKey, canonicalBytes(packet))
    return packet.copy(signature = sig)
  }

  /**
   * Verify a packet's origin authorship. Returns false for malformed/forged
   * input — wrong-sized key/sig, key fingerprint mismatch, or a bad Ed25519
   * signature.
   */
  fun verify(packet: RoutingPacket): Boolean {
    val pub = packet.signerPub
    // Ed25519 public keys are 32 bytes and signatures 64 bytes. Other sizes are rejected before
    // any crypto runs.
    if (pub.size != Ed25519Signing.KEY_LEN) return false
    if (packet.signature.size != Ed25519Signing.SIGNATURE_LEN) return false
    // The carried key must be the one the packet claims to originate from.
    if (fingerprint(pub) != packet.origin) return false
    // The signature is checked last, after the cheap size and fingerprint checks.
    return Ed25519Signing.verify(pub, canonicalBytes(packet), packet.signature)
  }

  /** Hash fingerprint, hex-encoded — matches the [RoutingPacket.origin] field. */
  fun fingerprint(publicKey: ByteArray): String =
    NoiseCrypto.hash(publicKey).joinToString("") { "%02x".format(it) }
}
