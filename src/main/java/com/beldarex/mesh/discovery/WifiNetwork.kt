/*
 * Holds one scanned network's name, classified kind, security flag and signal level.
 */
package com.beldarex.mesh.discovery

import com.beldarex.mesh.model.DeviceKind

data class WifiNetwork(
    val ssid: String,
    val kind: DeviceKind,
    val secure: Boolean,
    val signalLevel: Int,
)
