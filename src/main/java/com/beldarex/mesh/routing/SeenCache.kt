package com.beldarex.mesh.routing

import java.util.concurrent.ConcurrentHashMap

/**
 * Duplicate-suppression cache: an entry records "we've already forwarded/delivered this msgId".
 * [seenOrRecord] is atomic — the first caller to record a given id gets `false` (not seen), every
 * subsequent caller gets `true` (already seen).
 *
 * Once the cache holds at least [maxEntries] entries, each [seenOrRecord] call first evicts the
 * entries recorded more than [ttlMillis] ago.
 *
 * [clock] is injectable so unit tests can exercise TTL eviction deterministically without
 * real sleeps.
 */
class SeenCache(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val seen = ConcurrentHashMap<String, Long>()

    /**
     * Atomically checks-and-records [id]. Returns `true` if it was already present (caller should
     * drop/not re-forward), `false` if this is the first time it's been recorded (caller should
     * proceed).
     */
    fun seenOrRecord(id: String): Boolean {
        evictExpired()
        val now = clock()
        // putIfAbsent makes the check and the insert one atomic step; a repeated id keeps its
        // first timestamp, so repeats never extend its lifetime.
        val previous = seen.putIfAbsent(id, now)
        return previous != null
    }

    /** Non-mutating peek: has [id] been recorded and not yet evicted? */
    fun contains(id: String): Boolean = seen.containsKey(id)

    fun size(): Int = seen.size

    /** Drops every entry regardless of TTL. */
    fun clear() = seen.clear()

    private fun evictExpired() {
        // Below maxEntries nothing expires, and when every entry is still fresh the map grows past
        // maxEntries.
        if (seen.size < maxEntries) return
        val now = clock()
        val it = seen.entries.iterator()
        while (it.hasNext()) {
            val (_, recordedAt) = it.next()
            // Strictly greater: with the 30-minute default, an entry exactly 1,800,000 ms old is
            // kept.
            if (now - recordedAt > ttlMillis) it.remove()
        }
    }

    companion object {
        const val DEFAULT_MAX_ENTRIES = 4096
        // 30 minutes.
        const val DEFAULT_TTL_MILLIS = 30 * 60 * 1000L
    }
}
