package com.beldarex.mesh.transport

import com.beldarex.mesh.model.TransportType

/**
 * Which radio(s) mesh discovery may use. [RadioPolicy] combines this with the transport posture
 * to decide what actually runs.
 */
enum class RadioPreference {
    /** Bluetooth only. */
    BLE_ONLY,

    /** Wi-Fi Direct only. */
    WIFI_DIRECT_ONLY,

    /** Both radios. */
    BOTH;

    /**
     * Defined by exclusion, so BOTH enables both radios and each value enables at least one.
     */
    val usesBle: Boolean get() = this != WIFI_DIRECT_ONLY
    val usesWifiDirect: Boolean get() = this != BLE_ONLY

    /** The transport types this preference enables, in construction order. */
    val transports: Set<TransportType>
        get() = buildSet {
            // buildSet keeps insertion order, so BLE always comes before WIFI_DIRECT.
            if (usesBle) add(TransportType.BLE)
            if (usesWifiDirect) add(TransportType.WIFI_DIRECT)
        }

    companion object {
        /** Default when nothing is stored: [BOTH]. */
        val DEFAULT = BOTH
    }
}
