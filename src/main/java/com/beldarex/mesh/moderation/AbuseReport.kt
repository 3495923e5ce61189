package com.beldarex.mesh.moderation

import kotlinx.serialization.Serializable

/**
 * A shareable abuse report about another user, with the messages chosen as evidence.
 */
@Serializable
data class AbuseReport(
    val reportId: String,
    val reporterId: String,
    val reportedId: String,
    val reportedName: String,
    val reason: String,
    val details: String,
    val evidence: List<Evidence>,
    val createdAt: Long,
) {
    /**
     * Evidence is serialized inside the report, so changing its fields changes the shared format.
     */
    @Serializable
    data class Evidence(
        val fromReported: Boolean,  // true when the reported user sent the message
        val text: String,
        val sentAt: Long,
    )

    /**
     * The constructor never checks these limits, so callers must trim fields to fit.
     */
    companion object {
        const val MAX_DETAILS = 1_000
        const val MAX_EVIDENCE = 20
        const val MAX_EVIDENCE_TEXT = 500
        const val MAX_NAME = 64
    }
}
