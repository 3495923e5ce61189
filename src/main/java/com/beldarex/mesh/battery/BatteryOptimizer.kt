package com.beldarex.mesh.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Battery rule for the radios, decided from the battery state the platform last broadcast.
 *
 * On a charger everything may run. On battery, any strategy needs at least
 * [LOW_BATTERY_PERCENT], and a high-performance one (Wi-Fi Direct) needs
 * [HIGH_PERFORMANCE_MIN_PERCENT].
 */
class BatteryOptimizer(private val context: Context) {

    /** False when the battery cannot carry the requested radios; the caller then drops to LOW_POWER. */
    fun allowsStrategy(highPerformanceRequested: Boolean): Boolean {
        // The sticky battery broadcast; none (no battery reported) leaves the radios alone.
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return true
        if (status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) return true
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        if (level < 0 || scale <= 0) return true
        val percent = level * 100 / scale
        return percent >= if (highPerformanceRequested) HIGH_PERFORMANCE_MIN_PERCENT else LOW_BATTERY_PERCENT
    }

    companion object {
        /** Below this, on battery, only Bluetooth runs. */
        const val LOW_BATTERY_PERCENT = 15

        /** Below this, on battery, Wi-Fi Direct is not started. */
        const val HIGH_PERFORMANCE_MIN_PERCENT = 30
    }
}
