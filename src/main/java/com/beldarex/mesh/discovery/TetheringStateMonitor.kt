/*
 * Tracks whether the device is currently sharing its connection through tethering and exposes that
 * as a StateFlow. start() registers one tethering event callback on the main executor. Each change
 * to the tethered interface set sets the flow to true when the set is non-empty. stop()
 * unregisters that callback and resets the flow to false. Below Android R, or when the service is
 * unavailable, both calls return at once and the flow stays false.
 */
package com.beldarex.mesh.discovery

import android.content.Context
import android.net.TetheringInterface
import android.net.TetheringManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TetheringStateMonitor(private val context: Context) {
    /**
     * Null below Android R or when the lookup does not yield a TetheringManager, which makes
     * start() and stop() return early.
     */
    private val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.getSystemService(Context.TETHERING_SERVICE) as? TetheringManager
    } else {
        null
    }

    private val _isSharing = MutableStateFlow(false)
    val isSharing: StateFlow<Boolean> = _isSharing.asStateFlow()

    // Holds the registered callback so stop() can find the same instance for unregistering.
    private var callback: TetheringManager.TetheringEventCallback? = null

    fun start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val m = manager ?: return
        // A repeated start() while a callback is held returns here, so a second callback is not
        // registered.
        if (callback != null) return

        val eventCallback = object : TetheringManager.TetheringEventCallback {
            override fun onTetheredInterfacesChanged(interfaces: Set<TetheringInterface>) {
                // For example, an empty set publishes false and a set with one interface publishes
                // true.
                publish(interfaces.isNotEmpty())
            }
        }
        // Stored before registering; the catch clears it again, so a later start() can retry.
        callback = eventCallback
        try {
            m.registerTetheringEventCallback(context.mainExecutor, eventCallback)
        } catch (t: Throwable) {
            Log.w(TAG, "Could not register for tethering events", t)
            callback = null
        }
    }

    fun stop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val m = manager ?: return
        val eventCallback = callback ?: return
        callback = null
        // Reset before unregistering, because no further events will arrive to clear a stale true.
        _isSharing.value = false
        try {
            m.unregisterTetheringEventCallback(eventCallback)
        } catch (t: Throwable) {
            Log.w(TAG, "Could not unregister from tethering events", t)
        }
    }

    private fun publish(active: Boolean) {
        _isSharing.value = active
    }

    companion object {
        private const val TAG = "TetheringStateMonitor"
    }
}
