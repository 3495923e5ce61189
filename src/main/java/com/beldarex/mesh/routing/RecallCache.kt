package com.beldarex.mesh.routing

/**
 * Tracks message IDs recalled ("unsent") by a sender so the message can be
 * removed/redacted at recipients and relay nodes.
 *
 * Bounded and TTL'd so it cannot grow without limit on a low-memory mesh node.
 * Thread-safe.
 */
class RecallCache(
  private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
  private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  // [by] is the recalling sender and [at] the clock time of the record, used for TTL expiry.
  private class Entry(val by: String, val at: Long)

  // Insertion-ordered, so the first key is the oldest record.
  private val recalled = LinkedHashMap<String, Entry>()

  /** Record that [by] recalled [id]. Ignores blank input. */
  @Synchronized
  fun record(id: String, by: String) {
    if (id.isBlank() || by.isBlank()) return
    evictExpired()
    /**
     * Removing first moves a re-recorded id to the newest position, because overwriting a
     * LinkedHashMap key keeps its old order.
     */
    recalled.remove(id)
    recalled[id] = Entry(by, clock())
    /**
     * With the default of 512, recording a 513th id evicts the oldest record.
     */
    while (recalled.size > maxEntries) {
      val oldest = recalled.keys.firstOrNull() ?: break
      recalled.remove(oldest)
    }
  }

  /** True if [id] was recalled by [by]. */
  @Synchronized
  fun contains(id: String, by: String): Boolean {
    evictExpired()
    // The sender must match, so a recall recorded by another sender returns false.
    return recalled[id]?.by == by
  }

  /** Wipe all recall records. */
  @Synchronized
  fun clear() = recalled.clear()

  @Synchronized
  fun size(): Int {
    evictExpired()
    return recalled.size
  }

  private fun evictExpired() {
    // Expiry is lazy and happens only on record, contains and size. Entries older than ttlMillis
    // (30 min by default) are removed, and one exactly at the cutoff is kept.
    val cutoff = clock() - ttlMillis
    val it = recalled.entries.iterator()
    while (it.hasNext()) {
      if (it.next().value.at < cutoff) it.remove()
    }
  }

  companion object {
    const val DEFAULT_MAX_ENTRIES = 512
    const val DEFAULT_TTL_MILLIS = 30 * 60 * 1000L // 30 min
  }
}
