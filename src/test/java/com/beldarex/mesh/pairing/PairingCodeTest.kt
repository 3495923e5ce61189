/*
 * Round-trips pairing codes through encode and parse: the peer id and a display name with spaces
 * and an ampersand come back intact, and an uppercased id parses back to the lowercase one.
 */
package com.beldarex.mesh.pairing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairingCodeTest {
    private val id = "0123456789abcdef".repeat(4)

    @Test fun encodedCodeParsesBackToPeerAndName() {
        val code = PairingCode.encode(id, "Ana & Bo")
        assertEquals(PairingPayload(peerId = id, displayName = "Ana & Bo"), PairingCode.parse(code))
        assertEquals(id, PairingCode.parse(code.replace(id, id.uppercase()))?.peerId)
    }

    @Test fun malformedCodesAreRefused() {
        // parse returns null for a 63-character id, for a non-hex character, for version 2, and
        // for a different scheme and host.
        assertNull(PairingCode.parse("beldarex://pair?v=1&id=${id.dropLast(1)}&n=x"))
        assertNull(PairingCode.parse("beldarex://pair?v=1&id=${id.dropLast(1)}g&n=x"))
        assertNull(PairingCode.parse("beldarex://pair?v=2&id=$id&n=x"))
        assertNull(PairingCode.parse("https://example.org/?v=1&id=$id"))
    }
}
