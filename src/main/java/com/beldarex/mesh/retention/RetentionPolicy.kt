package com.beldarex.mesh.retention

/**
 * Pure expiry policy: given a retention window and "now", returns the cutoff
 * timestamp; anything older (strictly) is prunable.
 */
object RetentionPolicy {

    const val MILLIS_PER_DAY = 24L * 60 * 60 * 1000

    /**
     * The oldest timestamp to KEEP, or `null` if nothing should ever be pruned
     * (i.e. the window is [RetentionWindow.FOREVER]).
     */
    fun cutoff(window: RetentionWindow, now: Long): Long? {
        // FOREVER has no day count, so it yields no cutoff and nothing is pruned.
        val days = window.days ?: return null
        // Long arithmetic: ONE_WEEK gives now minus 7 × 86,400,000 = 604,800,000 ms.
        return now - days * MILLIS_PER_DAY
    }

    /** True if a message with [timestamp] has fallen outside the retention [cutoff]. */
    fun shouldPrune(timestamp: Long, cutoff: Long?): Boolean =
        cutoff != null && timestamp < cutoff
}
