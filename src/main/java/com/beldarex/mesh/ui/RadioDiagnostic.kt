package com.beldarex.mesh.ui

import com.beldarex.mesh.resilience.HealthState

/** One radio's live health, in plain language. */
data class RadioDiagnostic(
    val name: String,
    val state: HealthState,
    val failureRate: Double,
    val recentDrops: Int,
    val samples: Int,
    val bandLabel: String?,
) {
    /** A short human summary, e.g. "degraded — 72% of recent sends failed". */
    val summary: String
        get() {
            // toInt truncates, so 0.729 shows as 72%, not 73%.
            val pct = (failureRate * 100).toInt()
            val base = when (state) {
                HealthState.HEALTHY -> "healthy"
                HealthState.DEGRADED -> "degraded — $pct% of recent sends failed"
                HealthState.JAMMED -> "jammed — $pct% of recent sends failed"
                // UNKNOWN shows no percentage even when failureRate is nonzero.
                HealthState.UNKNOWN -> "no traffic yet"
            }
            // The drop count is appended for every state, including healthy.
            val drops = if (recentDrops > 0) " · $recentDrops drop(s)" else ""
            return base + drops
        }
}
