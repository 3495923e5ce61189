package com.beldarex.mesh.discovery

sealed interface WifiScanOutcome {
    data class Success(val networks: List<WifiNetwork>) : WifiScanOutcome
    /**
     * Precise location is not granted, and the settings screen is not needed to request it.
     */
    data object PermissionRequired : WifiScanOutcome
    /** Location/GPS is switched off in system settings (prerequisite for Wi-Fi scans). */
    data object LocationDisabled : WifiScanOutcome
    /** The OS refused to start a new scan. */
    data object Throttled : WifiScanOutcome
    /** Location is permitted but only approximate; precise location is required to scan. */
    data object ApproximateOnlyLocation : WifiScanOutcome
    /**
     * No WifiManager system service is available.
     */
    data object Unsupported : WifiScanOutcome
    /**
     * Holds the exception message, or a fixed fallback when it has none.
     */
    data class Failed(val message: String) : WifiScanOutcome
}
