package com.beldarex.mesh.voice

/**
 * One encoded audio frame, tagged with a monotonic sequence
 * number.
 *
 * The 8-byte little-endian seq header is prepended to the raw AAC payload
 * by [encode] and stripped by [decode].
 */
data class VoiceFrame(
    val seq: Long,
    val payload: ByteArray,
) {
    /** Serialize to [8-byte LE seq][AAC bytes]. */
    fun encode(): ByteArray {
        val out = ByteArray(HEADER + payload.size)
        var n = seq
        // Writes the lowest byte first; for example, seq 1 becomes 01 00 00 00 00 00 00 00.
        for (i in 0 until HEADER) {
            out[i] = (n and 0xFF).toByte()
            // ushr shifts in zeros, so negative seq values still serialise in 8 bytes.
            n = n ushr 8
        }
        System.arraycopy(payload, 0, out, HEADER, payload.size)
        return out
    }

    companion object {
        const val HEADER = 8

        /** Decode an [encode]d frame; null if the bytes are too short to carry
         *  the seq header. */
        fun decode(bytes: ByteArray): VoiceFrame? {
            // An input of exactly 8 bytes decodes to an empty payload.
            if (bytes.size < HEADER) return null
            var n = 0L
            // Reads from the last header byte down, which reverses the little-endian order of
            // encode().
            for (i in HEADER - 1 downTo 0) n = (n shl 8) or (bytes[i].toLong() and 0xFF)
            return VoiceFrame(seq = n, payload = bytes.copyOfRange(HEADER, bytes.size))
        }
    }
}
