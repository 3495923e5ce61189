package com.beldarex.mesh.contacts

import java.security.MessageDigest

/**
 * Safety numbers: human-comparable digit groups derived from a hex peer id, or from the two ids of a chat.
 */
object SafetyNumber {
    const val GROUP = 4
    const val GROUPS = 5

    /** Groups of four digits derived from the hex peer id. Deterministic;
     *  the same id always yields the same number. */
    fun of(peerId: String): String {
        val digits = peerId.lowercase().filter { it in '0'..'9' || it in 'a'..'f' }
            .map { (if (it in '0'..'9') it - '0' else it - 'a' + 10) % 10 }
            .joinToString("")
        // An id with no hex digits yields a single group of zeros.
        if (digits.isEmpty()) return "".padStart(GROUP, '0')
        val wanted = GROUP * GROUPS
        // Digits repeat only once: "a1b2" maps to "0112" and yields "0112 0112", fewer than five
        // groups.
        val padded = (digits + digits).take(maxOf(wanted, GROUP))
        return padded.take(wanted).chunked(GROUP).joinToString(" ")
    }

    /** The number of a chat between [peerId] and [otherPeerId]: both ids in sorted order, hashed. */
    fun of(peerId: String, otherPeerId: String): String = of(
        MessageDigest.getInstance("SHA-256").digest(listOf(peerId, otherPeerId).sorted().joinToString("").toByteArray())
            .joinToString("") { "%02x".format(it) }
    )

    /** True when both numbers are non-blank and equal. */
    fun matches(mineForThem: String, theirsForMe: String): Boolean =
        mineForThem.isNotBlank() && mineForThem == theirsForMe
}
