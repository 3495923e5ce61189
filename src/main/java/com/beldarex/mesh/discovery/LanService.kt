package com.beldarex.mesh.discovery

import com.beldarex.mesh.model.DeviceKind

/** A discovered LAN device with its classification. */
data class LanService(
    val name: String,
    val serviceType: String,
    val host: String?,
    val port: Int,
    val kind: DeviceKind,
)
