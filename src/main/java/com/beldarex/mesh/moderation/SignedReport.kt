/*
 * Packages an abuse report for signing: the fields are clamped and encoded to JSON, and the JSON's
 * UTF-8 bytes are signed with Ed25519. The signature covers that exact body string, so the body is
 * carried verbatim beside the hex key and signature.
 */
package com.beldarex.mesh.moderation

import com.beldarex.mesh.crypto.Ed25519Signing
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A report that carries its own signature and the signer's public key. */
@Serializable
data class SignedReport(
    val id: String,
    val body: String,
    val key: String,
    val signature: String,
) {
    companion object {
        private val json = Json { encodeDefaults = true }

        fun sign(report: AbuseReport, signingKey: ByteArray): SignedReport {
            // Clamping comes before encoding, so the signed body and the id both come from the
            // bounded copy. Evidence keeps only its last MAX_EVIDENCE entries.
            val bounded = report.copy(
                reportedName = report.reportedName.take(AbuseReport.MAX_NAME),
                details = report.details.take(AbuseReport.MAX_DETAILS),
                evidence = report.evidence.takeLast(AbuseReport.MAX_EVIDENCE).map { it.copy(text = it.text.take(AbuseReport.MAX_EVIDENCE_TEXT)) },
            )
            val body = json.encodeToString(AbuseReport.serializer(), bounded)
            val signature = Ed25519Signing.sign(signingKey, body.toByteArray(Charsets.UTF_8))
            return SignedReport(
                id = bounded.reportId,
                body = body,
                key = Ed25519Signing.publicFromPrivate(signingKey).hex(),
                signature = signature.hex(),
            )
        }

        /**
         * Produces lowercase hex with two digits per byte; a byte of -85 formats unsigned as "ab".
         */
        private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    }
}
