package com.beldarex.mesh.transport.ble

object BleAdvert {

    /**
     * Eight bytes render as 16 lowercase hex chars, the length [shortIdOf] and [promotedId]
     * expect.
     */
    const val SHORT_ID_BYTES = 8

    const val MAIN_ADVERT_BYTES = 21

    const val SCAN_RESPONSE_BYTES = 12

    /** Legacy advertising ceiling. */
    const val LEGACY_MAX_BYTES = 31

    /** Lowercase 16-char peer-id prefix. */
    fun shortIdOf(peerId: String): String = peerId.take(16).lowercase()

    /** [shortIdOf] as bytes, one per hex pair. */
    fun shortIdBytes(peerId: String): ByteArray =
        shortIdOf(peerId).chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Inverse of [shortIdBytes] for a hex peer id: eight bytes give back the 16-char prefix.
     */
    fun shortIdOf(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /**
     * Returns [origin] when it is a longer id that starts with the 16-char [placeholder],
     * otherwise null.
     */
    fun promotedId(placeholder: String, origin: String): String? =
        if (placeholder.length == SHORT_ID_BYTES * 2 &&
            origin.length > placeholder.length &&
            origin.startsWith(placeholder)
        ) {
            // Only a strictly longer id extending the 16-char prefix replaces it.
            origin
        } else {
            null
        }
}
