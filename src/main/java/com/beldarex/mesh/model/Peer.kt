package com.beldarex.mesh.model

/**
 * Represents a discovered peer and the addresses we know about for it on
 * each transport.
 */
data class Peer(
    val peerId: String,
    val displayName: String,
    val addresses: Map<TransportType, String> = emptyMap(),
    val lastSeen: Long = System.currentTimeMillis(),
    val isVisible: Boolean = true,
    /**
     * Best guess at what this peer actually is. UNKNOWN means it hasn't been
     * classified yet.
     */
    val deviceKind: DeviceKind = DeviceKind.UNKNOWN
) {
    /**
     * The first transport in [TransportType.PREFERENCE] we have an address
     * for, else any known transport, else null.
     */
    fun preferredTransport(): TransportType? {
        // With BLE and WIFI_AWARE addresses this gives WIFI_AWARE. The fallback matters only for
        // transports left out of PREFERENCE, and empty addresses give null.
        return TransportType.PREFERENCE.firstOrNull { it in addresses } ?: transports().firstOrNull()
    }

    /** Transports we currently have addresses for, regardless of preference. */
    fun transports(): List<TransportType> = addresses.keys.toList()

    /** What this peer can do beyond BLE, going by the addresses we know for it. */
    val capabilities: Set<Capability>
        get() = if (TransportType.WIFI_DIRECT in addresses) setOf(Capability.WIFI_DIRECT) else emptySet()

    /** A link kind a peer can offer. */
    enum class Capability {
        /** Reachable over Wi-Fi Direct. */
        WIFI_DIRECT,
    }
}
