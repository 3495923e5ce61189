package com.beldarex.mesh.transport.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BleFramingTest {

    @Test fun splitFragmentsReassembleWholeInAnyOrder() {
        val payload = ByteArray(50) { it.toByte() }
        val frames = BleFraming.split(payload, 20, 42)!!
        assertEquals(5, frames.size)
        assertTrue(frames.all { it.size <= 20 })
        val reassembler = BleReassembler()
        assertArrayEquals(payload, frames.reversed().mapNotNull { reassembler.accept("peer", it) }.single())
    }
}
