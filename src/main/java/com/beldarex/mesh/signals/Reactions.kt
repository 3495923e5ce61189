package com.beldarex.mesh.signals

/**
 * Emoji reactions on a message. One reaction per sender per message: reacting again replaces the
 * previous emoji, a blank emoji removes it.
 *
 * Encoded as one `senderId:emoji` line per reaction.
 */
object Reactions {

    /** Mutable set of reactions for a single message. */
    class Set(private val entries: MutableMap<String, String> = LinkedHashMap()) {

        /** Encodes the set as `senderId:emoji` lines, or null when there are no reactions. */
        fun toEncoded(): String? =
            if (entries.isEmpty()) null
            else entries.entries.joinToString("\n") { "${it.key}:${it.value}" }

        /** Applies a reaction from [fromSender]. A blank [emoji] removes their reaction. */
        fun apply(fromSender: String, emoji: String) {
            // A whitespace-only emoji also counts as blank. Removing a sender with no reaction
            // does nothing.
            if (emoji.isBlank()) entries.remove(fromSender) else entries[fromSender] = emoji
        }

        /** emoji -> number of people who reacted with it. */
        fun tally(): Map<String, Int> = entries.values.groupingBy { it }.eachCount()

        companion object {
            /** Parses lines written by [toEncoded]; lines without a non-empty key and value are skipped. */
            fun decode(encoded: String?): Set = Set(
                buildMap {
                    encoded?.lineSequence()?.forEach { line ->
                        val i = line.indexOf(':')
                        // Both bounds rule out an empty side: i > 0 needs a sender before the
                        // first colon, and i < length - 1 needs an emoji after it. Splitting at
                        // the first colon keeps any later colons in the emoji. A repeated sender
                        // keeps its last line.
                        if (i > 0 && i < line.length - 1) put(line.substring(0, i), line.substring(i + 1))
                    }
                }.toMutableMap()
            )
        }
    }
}
