package com.beldarex.mesh.attachments

import com.beldarex.mesh.data.MessageDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Writes an outgoing transfer's progress to the message row [messageId], throttled by
 * [MIN_PERCENT] / [MIN_INTERVAL_MS] so a burst of chunks does not write the DB per chunk. With no
 * [messageId] there is no row and nothing is written.
 */
class ProgressReporter(
    private val messageId: String?,
    private val dao: MessageDao,
    private val scope: CoroutineScope,
) {
    private var reportedPercent = 0
    private var reportedAt = 0L

    /** Records [percent]; [force] writes it even when the throttle would skip it. */
    fun report(percent: Int, force: Boolean = false) {
        val id = messageId ?: return
        val now = System.currentTimeMillis()
        if (!force) {
            if (percent <= reportedPercent) return
            if (percent < 100 &&
                percent - reportedPercent < MIN_PERCENT &&
                now - reportedAt < MIN_INTERVAL_MS
            ) {
                return
            }
        }
        reportedPercent = maxOf(reportedPercent, percent)
        reportedAt = now
        scope.launch { dao.advanceAttachmentProgress(id, percent) }
    }

    companion object {
        private const val MIN_INTERVAL_MS = 200L
        private const val MIN_PERCENT = 2
    }
}
