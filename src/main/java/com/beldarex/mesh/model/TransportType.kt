package com.beldarex.mesh.model

/**
 * The physical transports we know how to send bytes over.
 */
enum class TransportType {
    BLE,
    WIFI_DIRECT,
    /** WiFi Aware / NAN. */
    WIFI_AWARE;

    /**
     * Static preference order used when a peer is reachable on multiple
     * transports.
     */
    companion object {
        /**
         * Peer.preferredTransport takes the first entry here that has a known address.
         */
        val PREFERENCE: List<TransportType> = listOf(WIFI_DIRECT, WIFI_AWARE, BLE)
    }
}
