package com.beldarex.mesh.attachments

import com.beldarex.mesh.model.TransportType

/** Which attachments want a Wi-Fi link, and whether a peer's live radios give one. */
object AttachmentLinkPolicy {
    /** The radios fast enough for big files. */
    val FAST_TRANSPORTS: Set<TransportType> = setOf(TransportType.WIFI_DIRECT, TransportType.WIFI_AWARE)

    /** A file larger than [AttachmentTransferManager.BLE_MAX_ATTACHMENT_BYTES] asks for a fast link. */
    fun needsFastLink(byteCount: Int): Boolean =
        byteCount > AttachmentTransferManager.BLE_MAX_ATTACHMENT_BYTES

    /** True when any of [types] is one of [FAST_TRANSPORTS]. */
    fun hasFastLink(types: Set<TransportType>): Boolean = types.any { it in FAST_TRANSPORTS }
}
