/*
 * Tests ReportOutbox against a local ModerationServer. The server's endpoint is passed through a
 * system property that is set inside the test and cleared in stop, so no other test sees it.
 * Reports are signed with a fresh Ed25519 private key, and the server records the body of each
 * report it accepts. A forged file placed in the outbox directory checks what happens to a queued
 * report that no longer matches its signature.
 */
package com.beldarex.mesh.moderation

import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.crypto.Ed25519Signing
import com.beldarex.mesh.stubs.ModerationServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportOutboxTest {
    private val server = ModerationServer()

    @After fun stop() {
        System.clearProperty(ReportOutbox.ENDPOINT_PROPERTY)
        server.close()
    }

    private fun report(id: String) =
        AbuseReport(id, "me", "them", "Them", ReportReason.SPAM.name, "details", emptyList(), 1L)

    @Test fun signedReportIsDeliveredAndAForgedOneRefused() = runBlocking {
        System.setProperty(ReportOutbox.ENDPOINT_PROPERTY, server.endpoint)
        val key = Ed25519Signing.generateKeyPair().privateKey
        val outbox = ReportOutbox(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.IO), key)

        assertTrue(outbox.submit(report("r1")))
        assertEquals(1, server.reports.size)
        // The recorded body is JSON holding the report id.
        assertTrue(server.reports[0].contains("\"reportId\":\"r1\""))

        // A queued report whose body was altered after signing is refused and dropped, not retried.
        val forged = SignedReport.sign(report("r2"), key).let { it.copy(body = it.body.replace("details", "forged")) }
        // Writes the altered signed report into the outbox directory as r2.json, as if it had been
        // queued earlier; submitting r3 then processes it.
        val file = File(outbox.dir, "r2.json").apply { writeText(Json.encodeToString(SignedReport.serializer(), forged)) }
        assertTrue(outbox.submit(report("r3")))
        assertFalse(file.exists())
        // The server holds only r1 and r3, in that order.
        assertEquals(listOf("r1", "r3"), server.reports.map { Json.decodeFromString(AbuseReport.serializer(), it).reportId })
    }
}
