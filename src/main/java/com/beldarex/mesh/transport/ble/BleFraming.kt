package com.beldarex.mesh.transport.ble

import java.nio.ByteBuffer

object BleFraming {

    /** Leading byte that tags a fragment. */
    const val FRAGMENT_MARKER: Byte = 0x00

    /** marker(1) + messageId(4) + index(2) + total(2). */
    const val HEADER_BYTES = 9

    /**
     * Splits [payload] into fragments that each fit [limit] bytes, or returns null if it can't
     * (no room for data, or it would need more fragments than the 16-bit count allows).
     * A payload that already fits is returned whole (unfragmented), unless its first byte is
     * [FRAGMENT_MARKER]: the receiver would take that byte for a fragment header.
     */
    fun split(payload: ByteArray, limit: Int, messageId: Int): List<ByteArray>? {
        // Small payloads carry no header.
        if (payload.size <= limit && payload.firstOrNull() != FRAGMENT_MARKER) return listOf(payload)
        // At least two fragments: the reassembler takes no one-fragment set.
        val room = minOf(limit - HEADER_BYTES, payload.size - 1)
        if (room <= 0) return null
        // Ceiling division: 50 bytes at limit 20 gives room 11 and total 5.
        val total = (payload.size + room - 1) / room
        // A higher count would wrap when written as a short.
        if (total > MAX_FRAGMENTS) return null
        return (0 until total).map { i ->
            val start = i * room
            val end = minOf(start + room, payload.size)
            // ByteBuffer writes big-endian, which is the order the reassembler reads back.
            ByteBuffer.allocate(HEADER_BYTES + (end - start))
                .put(FRAGMENT_MARKER)
                .putInt(messageId)
                .putShort(i.toShort())
                .putShort(total.toShort())
                .put(payload, start, end - start)
                .array()
        }
    }

    /** [total] is sent as an unsigned 16-bit, so this really is all we can count to. */
    private const val MAX_FRAGMENTS = 0xFFFF
}
