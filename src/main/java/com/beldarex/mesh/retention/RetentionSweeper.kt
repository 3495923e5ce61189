package com.beldarex.mesh.retention

import com.beldarex.mesh.data.MessageDao
import com.beldarex.mesh.data.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodically deletes saved history older than the [RetentionPolicy]
 * cutoff from the persisted [MessageDao] table.
 *
 * The [clock] supplies "now". An optional [beforeDelete] hook is called with
 * the doomed rows before each sweep removes them.
 */
class RetentionSweeper(
    private val scope: CoroutineScope,
    private val messageDao: MessageDao,
    private val window: () -> RetentionWindow,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val beforeDelete: suspend (List<MessageEntity>) -> Unit = {}
) {
    private var job: Job? = null

    /** Start the hourly sweep loop (idempotent). */
    fun start() {
        // No-op while a loop is running; after stop() a new loop is launched.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // A failed sweep does not end the loop.
                try {
                    sweepOnce()
                } catch (_: Throwable) {
                }
                // The first sweep runs immediately, and the rest follow at hourly intervals.
                delay(SWEEP_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Delete every message older than the current retention cutoff.
     * @return the number of rows removed.
     */
    suspend fun sweepOnce(): Int {
        // A FOREVER window returns 0 without querying the DAO.
        val cutoff = RetentionPolicy.cutoff(window(), clock()) ?: return 0
        val doomed = messageDao.olderThan(cutoff)
        // Skips the hook when nothing is older than the cutoff.
        if (doomed.isEmpty()) return 0
        // Hook runs before the rows are deleted.
        beforeDelete(doomed)
        // The count comes from the delete itself, so it need not equal doomed.size.
        return messageDao.deleteOlderThan(cutoff)
    }

    companion object {
        /** Run the sweep every hour. */
        const val SWEEP_INTERVAL_MS: Long = 60L * 60 * 1000
    }
}
