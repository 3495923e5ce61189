package com.beldarex.mesh.transport.wifiaware

/**
 * A peer id as Wi-Fi Aware carries it, in the publish service-specific info and in discovery
 * messages: the 64 hex characters as ASCII bytes, well under the 255 bytes every Aware device
 * allows for either.
 */
object AwarePeerId {

    private val PEER_ID_PATTERN = Regex("^[0-9a-f]{64}$")

    fun encode(peerId: String): ByteArray = peerId.lowercase().toByteArray(Charsets.US_ASCII)

    /**
     * The canonical (lowercase) peer id, or null for null or bytes that are not a peer id, such as
     * another app's service info under the same service name.
     */
    fun decode(bytes: ByteArray?): String? {
        if (bytes == null) return null
        return String(bytes, Charsets.US_ASCII).lowercase().takeIf { PEER_ID_PATTERN.matches(it) }
    }
}
