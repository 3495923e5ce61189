package com.beldarex.mesh.transport

/**
 * Decides whether periodic discovery may idle the radio. Pure and clock-free; the caller supplies
 * the now-timestamp.
 *
 * Discovery is paused only when there are no active links and the hold window ending at
 * [holdUntil] has passed.
 */
internal object DiscoveryPause {
    /** Hold window after a connect in which discovery stays running. */
    const val CONNECT_HOLD_MS = 45_000L

    /**
     * Any active link keeps discovery running whatever the time. With no links, pausing starts at
     * now == holdUntil. For example, with holdUntil = 10_000 + CONNECT_HOLD_MS = 55_000, the radio
     * may idle from 55_000 on.
     */
    fun shouldPause(hasActiveLinks: Boolean, now: Long, holdUntil: Long): Boolean =
        !hasActiveLinks && now >= holdUntil
}
