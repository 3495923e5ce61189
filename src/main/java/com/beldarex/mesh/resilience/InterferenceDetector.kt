package com.beldarex.mesh.resilience

import com.beldarex.mesh.model.TransportType

/**
 * Tracks recent send outcomes and link stability per [TransportType] over a
 * sliding window, and classifies each transport's [HealthState].
 *
 * Thresholds are tunable.
 */
class InterferenceDetector(
    private val windowMillis: Long = DEFAULT_WINDOW_MS,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val minSamples: Int = DEFAULT_MIN_SAMPLES,
    private val degradedFailureRate: Double = DEFAULT_DEGRADED_FAILURE_RATE,
    private val jammedFailureRate: Double = DEFAULT_JAMMED_FAILURE_RATE,
    private val degradedDrops: Int = DEFAULT_DEGRADED_DROPS,
    private val jammedDrops: Int = DEFAULT_JAMMED_DROPS,
) {

    // Insertion order is kept, so allHealth lists transports in the order they first reported.
    // Every transport reports from its own threads, so the public calls hold this detector's lock.
    private val states = LinkedHashMap<TransportType, State>()

    @Synchronized
    fun recordSendResult(transport: TransportType, success: Boolean) {
        stateOf(transport).samples.addLast(Sample(now(), if (success) Outcome.SUCCESS else Outcome.FAILURE))
    }

    // A link-up counts as a SUCCESS, which adds to the failure-rate denominator. One failure plus
    // one link-up gives 0.5.
    @Synchronized
    fun recordLinkUp(transport: TransportType) {
        stateOf(transport).samples.addLast(Sample(now(), Outcome.SUCCESS))
    }

    @Synchronized
    fun recordLinkDown(transport: TransportType) {
        stateOf(transport).samples.addLast(Sample(now(), Outcome.DROP))
    }

    /** Record the [band] the link is currently using, for escape-hatch decisions. */
    @Synchronized
    fun recordBand(transport: TransportType, band: Band) {
        stateOf(transport).band = band
    }

    /**
     * Current health for [transport] over the retained window. Returns
     * [HealthState.UNKNOWN] when there is no data.
     */
    @Synchronized
    fun health(transport: TransportType): TransportHealth {
        val state = states[transport] ?: return TransportHealth.unknown(transport)
        val window = state.samples
        // Old samples are dropped only here, so the record calls let the deque grow until health
        // is next read.
        trim(window)
        var successes = 0
        var failures = 0
        var drops = 0
        for (s in window) {
            when (s.outcome) {
                Outcome.SUCCESS -> successes++
                Outcome.FAILURE -> failures++
                Outcome.DROP -> drops++
            }
        }
        // Drops are left out of the total. They never affect failureRate and are judged by count
        // alone.
        val total = successes + failures
        val failureRate = if (total == 0) 0.0 else failures.toDouble() / total
        // Below minSamples the rate is ignored. With the defaults, 3 failures out of 3 is still
        // HEALTHY unless there are 2 or more drops.
        val enoughData = total >= minSamples
        // JAMMED is tested first, so input that meets both thresholds gets the worse verdict.
        val healthState = when {
            (enoughData && failureRate >= jammedFailureRate) || drops >= jammedDrops -> HealthState.JAMMED
            (enoughData && failureRate >= degradedFailureRate) || drops >= degradedDrops -> HealthState.DEGRADED
            // Once every sample has aged out, the state returns to UNKNOWN, while the recorded
            // band is kept.
            total == 0 && drops == 0 -> HealthState.UNKNOWN
            else -> HealthState.HEALTHY
        }
        return TransportHealth(
            transport = transport,
            state = healthState,
            failureRate = failureRate,
            recentDrops = drops,
            samples = total,
            band = state.band,
        )
    }

    /** Health for every transport that has reported at least one event. */
    @Synchronized
    fun allHealth(): Map<TransportType, TransportHealth> =
        states.keys.associateWith { health(it) }

    @Synchronized
    fun reset() {
        states.clear()
    }

    @Synchronized
    fun reset(transport: TransportType) {
        // This also forgets the recorded band.
        states.remove(transport)
    }

    private fun stateOf(transport: TransportType): State =
        states.getOrPut(transport) { State() }

    private fun trim(window: ArrayDeque<Sample>) {
        // Trimming stops at the first sample inside the window, so it relies on samples being
        // appended in time order. A sample exactly at the cutoff is kept.
        val cutoff = now() - windowMillis
        while (window.isNotEmpty() && window.first().at < cutoff) window.removeFirst()
    }

    private enum class Outcome { SUCCESS, FAILURE, DROP }
    private data class Sample(val at: Long, val outcome: Outcome)

    // Samples and last observed band for one transport.
    private class State {
        /**
         * Stays null until recordBand is called. It is not a sample, so trimming never clears it.
         */
        var band: Band? = null
        val samples = ArrayDeque<Sample>()
    }

    companion object {
        const val DEFAULT_WINDOW_MS = 30_000L
        const val DEFAULT_MIN_SAMPLES = 4
        const val DEFAULT_DEGRADED_FAILURE_RATE = 0.25
        const val DEFAULT_JAMMED_FAILURE_RATE = 0.60
        const val DEFAULT_DEGRADED_DROPS = 2
        const val DEFAULT_JAMMED_DROPS = 4
    }
}
