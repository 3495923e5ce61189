/*
 * Collects optional evidence, builds a new report with it and submits it to the outbox, passing
 * the submit result to the callback.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.moderation.AbuseReport
import com.beldarex.mesh.moderation.ReportReason
import java.util.UUID

/**
 * Build and queue an abuse report for [peerId], optionally with the last
 * text messages of the conversation as evidence.
 */
suspend fun reportUser(
    includeMessages: Boolean,
    container: AppContainer,
    me: String,
    peerId: String,
    name: String,
    reason: ReportReason,
    details: String,
    onResult: (Boolean) -> Unit,
) {
    val evidence = if (includeMessages) {
        // Keeps non-blank TEXT messages, oldest first, then only the newest MAX_EVIDENCE of them;
        // fromReported marks messages sent by the reported peer.
        container.database.messageDao().conversation(me, peerId)
            .filter { it.messageType == "TEXT" && it.body.isNotBlank() }
            .sortedBy { it.timestamp }
            .takeLast(AbuseReport.MAX_EVIDENCE)
            .map { r ->
                AbuseReport.Evidence(
                    fromReported = r.senderId == peerId,
                    text = r.body, sentAt = r.timestamp,
                )
            }
    } else emptyList()
    // Each report gets a fresh random id; the reason is stored by its enum name and the details
    // are trimmed.
    val report = AbuseReport(
        reportId = UUID.randomUUID().toString(),
        reporterId = me,
        reportedId = peerId, reportedName = name,
        reason = reason.name, details = details.trim(),
        evidence = evidence,
        createdAt = System.currentTimeMillis(),
    )
    onResult(container.reportOutbox.submit(report))
}
