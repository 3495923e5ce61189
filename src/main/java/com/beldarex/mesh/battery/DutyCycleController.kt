package com.beldarex.mesh.battery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Alternates a radio's discovery between an active window ([onActive], discovery resumed) and a
 * passive one ([onPassive], discovery paused), starting active. [stop] leaves discovery resumed.
 */
class DutyCycleController(
    private val scope: CoroutineScope,
    private val onActive: () -> Unit,
    private val onPassive: () -> Unit,
) {
    private var job: Job? = null

    /** Starts cycling; a second call while running does nothing. */
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                onActive()
                delay(ACTIVE_WINDOW_MS)
                onPassive()
                delay(PASSIVE_WINDOW_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        onActive()
    }

    companion object {
        /** Discovery runs this long in each cycle. */
        const val ACTIVE_WINDOW_MS = 10_000L

        /** Discovery rests this long in each cycle. */
        const val PASSIVE_WINDOW_MS = 20_000L
    }
}
