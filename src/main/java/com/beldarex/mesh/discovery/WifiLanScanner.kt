/*
 * Runs one synchronous Wi-Fi scan and reports the result as a WifiScanOutcome. scan() checks, in
 * order, that a Wi-Fi service exists, precise location is granted, system location is on, and the
 * scan request is accepted. The first failing check picks the returned case. On success, each
 * result becomes a WifiNetwork, and the list is sorted by signal level, highest first. Any
 * exception thrown during scanning and mapping becomes Failed.
 */
package com.beldarex.mesh.discovery

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.util.Log
import androidx.core.location.LocationManagerCompat
import com.beldarex.mesh.permissions.PermissionCoordinator

class WifiLanScanner(private val context: Context) {
    /**
     * A getter, so the service is looked up again on every access rather than cached.
     */
    private val wifiManager: WifiManager?
        get() = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    fun canScan(): Boolean = PermissionCoordinator.hasPreciseLocation(context)

    private fun isLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        // An exception from the check counts as disabled, so scan() then returns LocationDisabled.
        return runCatching {
            LocationManagerCompat.isLocationEnabled(locationManager)
        }.getOrDefault(false)
    }

    fun scan(): WifiScanOutcome {
        val manager = wifiManager ?: return WifiScanOutcome.Unsupported
        if (!canScan()) {
            // When the coordinator says settings are needed for precise location, the result is
            // ApproximateOnlyLocation; otherwise it is PermissionRequired.
            return if (PermissionCoordinator.needsSettingsForPreciseLocation(context)) {
                WifiScanOutcome.ApproximateOnlyLocation
            } else {
                WifiScanOutcome.PermissionRequired
            }
        }
        if (!isLocationEnabled()) return WifiScanOutcome.LocationDisabled
        return try {
            // A false return maps to Throttled and skips reading results.
            if (!manager.startScan()) {
                return WifiScanOutcome.Throttled
            }
            val results = manager.scanResults.orEmpty()
            val networks = results.map { result ->
                val ssid = result.SSID?.takeIf { it.isNotBlank() } ?: UNKNOWN_SSID
                WifiNetwork(
                    ssid = ssid,
                    kind = DeviceClassifier.classify(ssid),
                    // A WPA3-only network lists "RSN"/"SAE" and a WEP one "WEP", with no "WPA" marker.
                    secure = result.capabilities?.let { caps -> SECURE_MARKERS.any { caps.contains(it) } } == true,
                    signalLevel = result.level,
                )
            }
            // Highest level first, for example -40 sorts before -70.
            WifiScanOutcome.Success(networks.sortedByDescending { it.signalLevel })
        } catch (t: Throwable) {
            Log.w(TAG, "Wi-Fi scan failed", t)
            // A null exception message falls back to this fixed text.
            WifiScanOutcome.Failed(t.message ?: "Wi-Fi scan failed")
        }
    }

    companion object {
        private const val TAG = "WifiLanScanner"
        const val UNKNOWN_SSID = "unknown ssid"
        /**
         * Matched as case-sensitive substrings of the capabilities string; any single match marks
         * the network secure.
         */
        private val SECURE_MARKERS = listOf("WPA", "RSN", "SAE", "WEP")
    }
}
