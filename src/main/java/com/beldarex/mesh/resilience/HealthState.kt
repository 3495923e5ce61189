package com.beldarex.mesh.resilience

/**
 * Coarse health verdict for one transport, derived from rolling send outcomes
 * and link stability observed by [InterferenceDetector].
 */
enum class HealthState {
    /** No samples yet - health is undetermined. */
    UNKNOWN,

    /** Delivering normally; failure rate low and link stable. */
    HEALTHY,

    /** Elevated failure rate or link churn - usable but losing ground. */
    DEGRADED,

    /**
     * Effectively jammed/unusable: nearly every recent send failed or the link
     * dropped repeatedly.
     */
    JAMMED,
    ;

    /** Severity ordering for "which of two paths is worse". */
    val rank: Int
        get() = when (this) {
            // UNKNOWN ranks between HEALTHY and DEGRADED. An unmeasured path counts as worse than
            // a healthy one but better than a degraded one.
            HEALTHY -> 0
            UNKNOWN -> 1
            DEGRADED -> 2
            JAMMED -> 3
        }
}
