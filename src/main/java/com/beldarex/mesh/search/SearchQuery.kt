package com.beldarex.mesh.search

/** Helpers for local search queries. */
object SearchQuery {
    /** Minimum trimmed query length. */
    const val MIN_LENGTH = 2

    /** Default upper bound on returned results. */
    const val DEFAULT_LIMIT = 200

    /**
     * Escapes LIKE wildcards so the user's raw input is treated as a literal substring.
     * The `!` escape character matches the `ESCAPE '!'` of MessageDao.search.
     */
    fun escape(raw: String): String =
        raw.replace("!", "!!").replace("%", "!%").replace("_", "!_").trim()

    /** True if the trimmed length is at least [MIN_LENGTH]. */
    fun isUsable(raw: String): Boolean = raw.trim().length >= MIN_LENGTH
}
