package com.beldarex.mesh.transport

import com.beldarex.mesh.resilience.BackoffPolicy
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-peer reconnect backoff bookkeeping. Each attempt schedules the next one out by the
 * [BackoffPolicy]; a successful link clears it.
 *
 * Pure and clock-free: every method takes [now]. Thread-safe (backed by [ConcurrentHashMap]).
 */
internal class LinkAttemptTracker(private val backoff: BackoffPolicy = BackoffPolicy()) {

    private val attempts = ConcurrentHashMap<String, Int>()
    private val nextAttemptAt = ConcurrentHashMap<String, Long>()

    /** True when [key] is past its backoff window and another attempt is allowed. */
    fun isDue(key: String, now: Long): Boolean =
        now >= (nextAttemptAt[key] ?: 0L)

    /**
     * Records that an attempt for [key] just started and schedules the next one. Returns the delay
     * applied.
     */
    fun recordAttempt(key: String, now: Long): Long {
        val attempt = (attempts[key] ?: 0) + 1
        attempts[key] = attempt
        // The first attempt uses delayFor(0) and the third uses delayFor(2). A key never recorded
        // has no nextAttemptAt, so isDue treats it as due at once.
        val delay = backoff.delayFor(attempt - 1)
        nextAttemptAt[key] = now + delay
        return delay
    }

    /** The link for [key] is up; clear its backoff. */
    fun recordSuccess(key: String) {
        // Same effect as forget. Both keep the two maps in step.
        attempts.remove(key)
        nextAttemptAt.remove(key)
    }

    /** Drops [key] from tracking. */
    fun forget(key: String) {
        attempts.remove(key)
        nextAttemptAt.remove(key)
    }

    /** Attempts recorded for [key] since its last success. */
    fun attemptCount(key: String): Int = attempts[key] ?: 0
}
