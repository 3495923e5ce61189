/*
 * Checks SafetyNumber on a 64-character hex id: it gives five space-separated groups of four
 * digits, ignores hex letter case, differs for another id, matches itself, and matches refuses two
 * empty strings.
 */
package com.beldarex.mesh.contacts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafetyNumberTest {
    @Test fun sameIdGivesSameFiveGroupsAndOthersDiffer() {
        val a = "0123456789abcdef".repeat(4)
        val number = SafetyNumber.of(a)
        assertTrue(Regex("\\d{4}( \\d{4}){4}").matches(number))
        assertEquals(number, SafetyNumber.of(a.uppercase()))
        assertNotEquals(number, SafetyNumber.of("f".repeat(64)))
        assertTrue(SafetyNumber.matches(number, SafetyNumber.of(a)))
        assertFalse(SafetyNumber.matches("", ""))
    }
}
