/*
 * Checks BLE fragmentation. BleFraming.split cuts a payload into parts no longer than a given size
 * and tags them with a message id. BleReassembler takes parts per sender and returns null until
 * the message is complete, then returns the whole payload. The tests cover reversed arrival, a
 * one-part message, a size too small to split, and a payload starting with a zero byte.
 */
package com.beldarex.mesh.transport.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BleFramingTest {
    @Test fun splitFragmentsReassembleWholeInAnyOrder() {
        val payload = ByteArray(50) { (it + 1).toByte() }
        // 50 bytes at a 20-byte limit come out as 5 parts.
        val parts = BleFraming.split(payload, 20, messageId = 7)!!
        assertEquals(5, parts.size)
        val reassembler = BleReassembler()
        // The parts are fed last-first. Only the final accept returns the payload, and the four
        // before it return null.
        val results = parts.reversed().map { reassembler.accept("peer", it) }
        assertEquals(listOf(null, null, null, null), results.dropLast(1))
        assertArrayEquals(payload, results.last())
        assertArrayEquals(byteArrayOf(9, 9), reassembler.accept("peer", BleFraming.split(byteArrayOf(9, 9), 20, 8)!!.single()))
        // A limit of exactly HEADER_BYTES makes split return null instead of parts.
        assertNull(BleFraming.split(payload, BleFraming.HEADER_BYTES, 1))
    }

    @Test fun aSmallPayloadLedByAZeroByteArrivesWhole() {
        val payload = byteArrayOf(0, 9, 9)
        val reassembler = BleReassembler()
        val parts = BleFraming.split(payload, 20, messageId = 9)!!
        // A payload whose first byte is 0 still goes through one split-and-reassemble path and
        // comes out unchanged.
        assertArrayEquals(payload, parts.mapNotNull { reassembler.accept("peer", it) }.singleOrNull())
    }
}
