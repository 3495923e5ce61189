package com.beldarex.mesh.transport

/**
 * Decides how an active hotspot or tethering session affects Wi-Fi Direct, and
 * whether the user should be warned that the mesh is left without a usable radio.
 *
 * Kept pure (like [RadioPreference]) so the decisions are unit-testable without an
 * Android device or a live hotspot.
 */
object TetheringPolicy {

    /**
     * Whether Wi-Fi Direct must be declined because tethering is on. Only applies when
     * Wi-Fi Direct is permitted in the first place.
     */
    fun blocksWifiDirect(sharingActive: Boolean, wifiDirectPermitted: Boolean): Boolean =
        sharingActive && wifiDirectPermitted

    /** Reason reported when a connect fails because sharing keeps Wi-Fi Direct off. */
    const val CONNECT_FAILURE =
        "Wi-Fi Direct is off while this phone is sharing its connection. " +
        "Turn off the hotspot or tethering and try again."

    /**
     * True when the user should be warned that the mesh can strand them: no usable
     * Bluetooth, and no Wi-Fi Direct to fall back on (either tethering is active, or
     * [RadioPreference.usesWifiDirect] is off).
     */
    fun strands(pref: RadioPreference, bleUsable: Boolean, sharingActive: Boolean): Boolean =
        !bleUsable && (sharingActive || !pref.usesWifiDirect)
}
