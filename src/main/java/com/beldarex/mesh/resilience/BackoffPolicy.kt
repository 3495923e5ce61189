package com.beldarex.mesh.resilience

import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * Jittered exponential backoff for peer reconnection and retry scheduling.
 *
 * `delayMillis = min(maxMillis, baseMillis * factor^attempt)` with symmetric
 * [jitterRatio] applied so that peers retrying together do not stay in lock-step.
 * Stateless apart from the injected [random], so a seeded source can be supplied.
 *
 * Defaults: 1s base, 60s ceiling, factor 2, ±20% jitter.
 */
class BackoffPolicy(
    private val baseMillis: Long = DEFAULT_BASE_MS,
    private val maxMillis: Long = DEFAULT_MAX_MS,
    private val factor: Double = DEFAULT_FACTOR,
    private val jitterRatio: Double = DEFAULT_JITTER_RATIO,
    private val random: Random = Random.Default,
) {

    /**
     * Returns the delay before retry [attempt] (0-based). [attempt] is clamped
     * to `0` for negatives and the exponent to [MAX_ATTEMPT_EXPONENT].
     *
     * @throws IllegalArgumentException on an invalid [factor] or [jitterRatio].
     */
    fun delayFor(attempt: Int): Long {
        // Checked on every call rather than at construction, so an invalid factor or jitterRatio
        // throws only when a delay is first requested.
        require(factor >= 1.0) { "factor must be >= 1" }
        require(jitterRatio in 0.0..1.0) { "jitterRatio must be in 0..1" }
        // The exponent cap keeps factor^n finite. With the defaults, attempt 3 gives 1000 * 2^3 =
        // 8000 ms, and attempt 6 gives 64000 ms, which is capped to 60000.
        val n = attempt.coerceAtLeast(0).coerceAtMost(MAX_ATTEMPT_EXPONENT)
        val raw = baseMillis * factor.pow(n)
        val capped = min(raw, maxMillis.toDouble())
        // Without jitter, the result is still at least 1 ms, so a zero base never produces a zero
        // delay.
        if (jitterRatio == 0.0) return capped.toLong().coerceAtLeast(1L)
        // Symmetric multiplicative jitter in [1 - jitter, 1 + jitter].
        val jittered = capped * (1.0 + (random.nextDouble() * 2.0 - 1.0) * jitterRatio)
        // Jitter can push the delay above the ceiling, so it is clamped again. At the cap, 60000 *
        // 0.8..1.2 ends up in 48000..60000.
        return jittered.toLong().coerceIn(1L, maxMillis)
    }

    /**
     * Delay for use while the mesh looks **jammed** (see [HealthState]): the
     * attempt is raised to at least [JAM_ATTEMPT_FLOOR], so retries start from
     * a longer delay instead of the short early ones.
     */
    fun delayForJam(attempt: Int): Long = delayFor(attempt.coerceAtLeast(JAM_ATTEMPT_FLOOR))

    companion object {
        const val DEFAULT_BASE_MS = 1_000L
        const val DEFAULT_MAX_MS = 60_000L
        const val DEFAULT_FACTOR = 2.0
        const val DEFAULT_JITTER_RATIO = 0.2

        /** Largest exponent applied; higher attempts stop growing. */
        private const val MAX_ATTEMPT_EXPONENT = 20

        /** Minimum attempt used by [delayForJam]. */
        private const val JAM_ATTEMPT_FLOOR = 5
    }
}
