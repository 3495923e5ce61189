/*
 * Rebuilds payloads that BleFraming.split cut into fragments, keyed by source and message id. Each
 * write goes through accept, which returns unfragmented writes unchanged, files fragments into
 * slots, and returns the joined bytes once all slots are filled; open sets are capped in size,
 * count and age.
 */
package com.beldarex.mesh.transport.ble

import java.nio.ByteBuffer

class BleReassembler(
    private val maxPacketBytes: Int = MAX_PACKET_BYTES,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // Partial messages held between fragments, keyed by "source|messageId".
    private val pending = HashMap<String, Partial>()

    @Synchronized
    fun accept(source: String, write: ByteArray): ByteArray? {
        if (write.isEmpty() || write[0] != BleFraming.FRAGMENT_MARKER) return write // not fragmented

        if (write.size <= BleFraming.HEADER_BYTES) return null
        // The header after the marker byte is read big-endian: a 4-byte id, then index and total
        // as unsigned 16-bit values, so 0xFFFF reads as 65535.
        val header = ByteBuffer.wrap(write, 1, BleFraming.HEADER_BYTES - 1)
        val id = header.int
        val index = header.short.toInt() and 0xFFFF
        val total = header.short.toInt() and 0xFFFF
        // A one-fragment or index-out-of-range header is malformed; never reassemble from it.
        if (total < 2 || index >= total) return null

        val now = clock()
        pending.entries.removeAll { now - it.value.touchedAt > EXPIRY_MS }
        val key = "$source|$id"
        // An existing set whose slot count differs from this header's total is replaced by a fresh
        // one; a null from newPartial means a cap was hit, and the fragment is dropped.
        val p = pending[key].takeIf { it == null || it.parts.size == total }
            ?: newPartial(source, total, now)?.also { pending[key] = it } ?: return null
        val part = write.copyOfRange(BleFraming.HEADER_BYTES, write.size)
        // A duplicate fragment adds no data but still refreshes touchedAt below.
        if (p.parts[index] == null) {
            if (p.bytes + part.size > maxPacketBytes) {
                // Drop the whole fragment set once it exceeds the packet limit.
                pending.remove(key)
                return null
            }
            p.parts[index] = part
            p.received++
            p.bytes += part.size
        }
        p.touchedAt = now
        if (p.received < total) return null
        pending.remove(key)
        val out = ByteBuffer.allocate(p.bytes)
        // Every slot is non-null here, because received reaches total only after each index has
        // been filled once.
        for (fragment in p.parts) out.put(fragment!!)
        return out.array()
    }

    private fun newPartial(source: String, total: Int, now: Long): Partial? {
        if (pending.keys.count { it.startsWith("$source|") } >= MAX_PENDING_PER_SOURCE) return null
        if (pending.size >= MAX_PENDING) return null
        return Partial(arrayOfNulls<ByteArray>(total), 0, 0, now)
    }

    private class Partial(
        val parts: Array<ByteArray?>,
        var received: Int,
        var bytes: Int,
        var touchedAt: Long,
    )

    companion object {
        const val MAX_PACKET_BYTES = 1 shl 18
        const val EXPIRY_MS = 60_000L
        private const val MAX_PENDING = 32
        private const val MAX_PENDING_PER_SOURCE = 4
    }
}
