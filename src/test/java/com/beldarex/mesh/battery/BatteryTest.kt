/*
 * Tests DutyCycleController's timing on a virtual clock and BatteryOptimizer's answers to battery
 * states set by sticky broadcasts.
 */
package com.beldarex.mesh.battery

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BatteryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun dutyCycleAlternatesWindowsAndStopsResumed() {
        val scope = TestScope()
        val calls = mutableListOf<String>()
        // The two lambdas record each on and off call in the order they happen.
        val cycle = DutyCycleController(scope, { calls += "on" }, { calls += "off" })
        cycle.start()
        scope.runCurrent()
        assertEquals(listOf("on"), calls)
        // Let A be the active window and P the passive one: on runs at 0 and off at A.
        // advanceTimeBy does not run tasks due exactly at the new time, so this extra millisecond
        // is needed. It also keeps the clock one past each later switch, so on at A + P and off at
        // 2A + P are run by the exact advances below.
        scope.advanceTimeBy(DutyCycleController.ACTIVE_WINDOW_MS + 1)
        assertEquals(listOf("on", "off"), calls)
        scope.advanceTimeBy(DutyCycleController.PASSIVE_WINDOW_MS)
        assertEquals(listOf("on", "off", "on"), calls)
        scope.advanceTimeBy(DutyCycleController.ACTIVE_WINDOW_MS)
        // stop adds a final on as the fifth call, and three passive windows after it bring nothing
        // new.
        cycle.stop()
        assertEquals(listOf("on", "off", "on", "off", "on"), calls)
        scope.advanceTimeBy(DutyCycleController.PASSIVE_WINDOW_MS * 3)
        assertEquals(5, calls.size)
    }

    /**
     * A scale of 100 makes the level a percentage. plugged 0 means the device is on battery.
     */
    private fun battery(percent: Int, plugged: Int = 0) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, percent)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
    )

    @Test
    fun lowBatteryRefusesWifiDirectThenEverything() {
        val optimizer = BatteryOptimizer(app)
        battery(50)
        // The same optimizer answers differently after each broadcast. At 50% high performance is
        // allowed, at 20% only the normal strategy is, and at 10% neither is. Charging over USB at
        // 10% allows high performance again.
        assertTrue(optimizer.allowsStrategy(highPerformanceRequested = true))
        battery(20)
        assertFalse(optimizer.allowsStrategy(highPerformanceRequested = true))
        assertTrue(optimizer.allowsStrategy(highPerformanceRequested = false))
        battery(10)
        assertFalse(optimizer.allowsStrategy(highPerformanceRequested = false))
        battery(10, plugged = BatteryManager.BATTERY_PLUGGED_USB)
        assertTrue(optimizer.allowsStrategy(highPerformanceRequested = true))
    }
}
