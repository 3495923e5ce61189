package com.beldarex.mesh.pairing

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/**
 * Encodes and parses the `beldarex://pair` pairing codes.
 *
 * Anything that doesn't look like a versioned pairing code is rejected with `null`
 * rather than thrown.
 */
object PairingCode {
    const val PREFIX = "beldarex://pair"
    const val VERSION = 1
    const val MAX_NAME_LENGTH = 48

    private val PEER_ID = Regex("^[0-9a-f]{64}$")

    /** Build the pairing URI for [peerId] carrying [displayName]. */
    fun encode(peerId: String, displayName: String): String {
        val name = URLEncoder.encode(sanitizeName(displayName), "UTF-8")
        return "$PREFIX?v=$VERSION&id=$peerId" + "&n=" + name
    }

    /** True when [raw] is at least shaped like a beldarex pairing URI. */
    fun looksLikePairingCode(raw: String): Boolean = raw.trim().startsWith(PREFIX)

    /**
     * Parse [raw] into a [PairingPayload], or null if it isn't a valid beldarex pairing code.
     * The peer id is lower-cased; the name is stripped of control characters and clamped.
     */
    fun parse(raw: String): PairingPayload? {
        val text = raw.trim()
        if (!looksLikePairingCode(text)) return null
        val query = text.substringAfter('?', missingDelimiterValue = "")
        if (query.isEmpty()) return null

        var version: Int? = null
        var peerId: String? = null
        var name: String? = null
        for (pair in query.split('&')) {
            val key = pair.substringBefore('=', missingDelimiterValue = "")
            val value = pair.substringAfter('=', missingDelimiterValue = "")
            when (key) {
                "v" -> version = value.toIntOrNull()
                "id" -> peerId = value
                "n" -> name = decode(value)
            }
        }
        if (version != VERSION) return null
        val cleanId = peerId?.lowercase(Locale.ROOT) ?: return null
        if (!PEER_ID.matches(cleanId)) return null
        return PairingPayload(peerId = cleanId, displayName = sanitizeName(name.orEmpty()))
    }

    private fun decode(value: String): String? = runCatching {
        URLDecoder.decode(value, "UTF-8")
    }.getOrNull()

    /** Strip control characters, collapse spaces, and clamp length for display-safety. */
    fun sanitizeName(raw: String): String {
        val cleaned = raw
            .map { if (Character.isISOControl(it)) ' ' else it }
            .joinToString("")
            .split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        val clamped = cleaned.take(MAX_NAME_LENGTH)
        // Don't end on a dangling high surrogate if the cut landed mid surrogate pair.
        val safe = if (clamped.isNotEmpty() && Character.isHighSurrogate(clamped.last())) {
            clamped.dropLast(1)
        } else {
            clamped
        }
        return safe.ifBlank { "Mesh peer" }
    }
}
