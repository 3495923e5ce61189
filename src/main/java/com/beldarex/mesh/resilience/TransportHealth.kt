package com.beldarex.mesh.resilience

import com.beldarex.mesh.model.TransportType

/**
 * Snapshot of one transport's measured health as reported by
 * [InterferenceDetector.health].
 *
 * @property state        Coarse verdict (see [HealthState]).
 * @property failureRate  Fraction of send attempts that failed in the window,
 *                        `0.0..1.0`. `0.0` when there were no attempts.
 * @property recentDrops  Count of link drops in the window.
 * @property samples      Number of send results and link-ups observed in the window.
 * @property band         Radio band last recorded for the link, if known.
 */
data class TransportHealth(
    val transport: TransportType,
    val state: HealthState,
    val failureRate: Double,
    val recentDrops: Int,
    val samples: Int,
    val band: Band? = null,
) {
    /**
     * JAMMED also counts as degraded. UNKNOWN does not.
     */
    val isDegraded: Boolean get() = state == HealthState.DEGRADED || state == HealthState.JAMMED

    companion object {
        /**
         * No samples and no band. This matches what health returns for a transport that has never
         * reported.
         */
        fun unknown(transport: TransportType) =
            TransportHealth(transport, HealthState.UNKNOWN, 0.0, 0, 0)
    }
}
