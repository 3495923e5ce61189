package com.beldarex.mesh.routing

import kotlinx.serialization.cbor.Cbor

/** CBOR wire codec for [RoutingPacket]. */
object RoutingPacketCodec {

    private val cbor = Cbor {
        ignoreUnknownKeys = true  // forward compat: a newer sender may add optional fields we ignore
        encodeDefaults = false    // omit fields that still hold their default value
    }

    fun encode(packet: RoutingPacket): ByteArray =
        cbor.encodeToByteArray(RoutingPacket.serializer(), packet)

    /**
     * Throws a SerializationException on malformed or truncated bytes; unknown keys are skipped
     * rather than rejected.
     */
    fun decode(bytes: ByteArray): RoutingPacket =
        cbor.decodeFromByteArray(RoutingPacket.serializer(), bytes)
}
