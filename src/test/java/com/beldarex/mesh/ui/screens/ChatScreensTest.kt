package com.beldarex.mesh.ui.screens

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.beldarex.mesh.AppRun
import com.beldarex.mesh.contacts.SafetyNumber
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.moderation.ReportOutbox
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.stubs.ModerationServer
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class ChatScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val bo = TestPeer("Bo")
    private lateinit var app: AppContainer
    private val me get() = app.identity.value.peerId

    /** The app from its launcher, lock skipped, Bo linked and a contact; then [route] opened. */
    private fun AppRun.open(route: String) {
        app = TestPeer.startApp { startService() }
        bo.link().befriend(app)
        compose.onNodeWithText("Skip").performClick()
        onActivity { it.navController!!.navigate(route) }
    }

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { shows(matcher) }
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }
    private fun row(id: String) = runBlocking { app.database.messageDao().find(id) }
    private fun contact() = runBlocking { app.database.contactDao().find(bo.id) }

    @Test fun sentMessageIsDeliveredAndAReceivedOneIsRead() = AppRun().use { run ->
        run.open("chat/${bo.id}")
        send("Hello Bo")
        val sent = bo.expect(RoutingPacket.KIND_CHAT)
        bo.send(bo.packet(RoutingPacket.KIND_RECEIPT_DELIVERED, me) { it.copy(ackFor = sent.id) })
        waitFor(hasContentDescription("Delivered"))

        val hi = bo.packet(RoutingPacket.KIND_CHAT, me, "Hi from Bo").also(bo::send)
        waitFor(hasText("Hi from Bo"))
        assertEquals(hi.id, bo.expect(RoutingPacket.KIND_RECEIPT_READ).ackFor)
        assertEquals("Read", row(hi.id)!!.status)
    }

    @Test fun replyReactAndDeleteForEveryone() = AppRun().use { run ->
        run.open("chat/${bo.id}")
        val question = bo.packet(RoutingPacket.KIND_CHAT, me, "Coming tonight?").also(bo::send)
        waitFor(hasText("Coming tonight?"))
        compose.onNodeWithText("Coming tonight?").performClick()
        compose.onNodeWithText("Reply").performClick()
        send("Yes")
        val answer = bo.expect(RoutingPacket.KIND_CHAT) { it.replyToId == question.id }
        waitFor(hasText("↪ Coming tonight?"))

        compose.onNodeWithText("Coming tonight?").performClick()
        compose.onNodeWithText("👍").performClick()
        assertEquals("👍", bo.expect(RoutingPacket.KIND_REACTION) { it.ackFor == question.id }.body)
        bo.send(bo.packet(RoutingPacket.KIND_REACTION, me, "❤️") { it.copy(ackFor = answer.id) })
        waitFor(hasText("❤️"))

        compose.onNodeWithText("Yes").performClick()
        compose.onNodeWithText("Delete for everyone").performClick()
        bo.expect(RoutingPacket.KIND_DELETE) { it.ackFor == answer.id }
        compose.waitUntil(10_000) { !shows(hasText("Yes")) }
    }

    @Test fun attachmentShowsItsProgressUntilDone() = AppRun().use { run ->
        run.open("chat/${bo.id}")
        val file = File(run.app.cacheDir, "notes.txt").apply { writeText("x".repeat(400_000)) }
        compose.onNodeWithText("Attach").performClick()
        run.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitFor(hasText("%", substring = true))
        val offer = bo.expect(RoutingPacket.KIND_FILE_OFFER)
        bo.expect(RoutingPacket.KIND_FILE_DONE)
        compose.waitUntil(10_000) { !shows(hasText("%", substring = true)) }
        compose.onNodeWithText("📝 Text · txt").assertExists()
        assertEquals("Complete", row(offer.id)!!.attachmentState)
    }

    @Test fun personMenuMutesVerifiesReportsBlocksAndUnblocks() = ModerationServer().use { server ->
        System.setProperty(ReportOutbox.ENDPOINT_PROPERTY, server.endpoint)
        AppRun().use { run ->
            run.open("chat/${bo.id}")
            fun menu(item: String) {
                compose.onNodeWithContentDescription("More options for Bo").performClick()
                compose.onNodeWithText(item).performClick()
            }
            // Muted: Bo's message arrives but posts no notification, while a later one from Cy does.
            menu("Mute notifications")
            bo.send(bo.packet(RoutingPacket.KIND_CHAT, me, "psst"))
            waitFor(hasText("psst"))
            val cy = TestPeer("Cy").link()
            cy.send(cy.packet(RoutingPacket.KIND_CHAT, me, "hey"))
            val manager = shadowOf(run.app.getSystemService(NotificationManager::class.java))
            fun posted() = manager.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
            eventually { "hey" in posted() }
            assertFalse("psst" in posted())

            menu("Verify safety number")
            compose.onNodeWithText(SafetyNumber.of(bo.id)).assertExists()
            compose.onNodeWithText("Numbers match: mark verified").performClick()
            waitFor(hasText("✓ Verified"))
            assertTrue(contact()!!.verified)
            compose.onNodeWithText("Back").performClick()

            menu("Report user")
            compose.onNodeWithText("Spam or scams").performClick()
            compose.onNodeWithText("Also block Bo").performClick()
            compose.onNodeWithText("Send report").performClick()
            eventually { server.reports.size == 1 }
            assertTrue(server.reports.single().contains(bo.id))

            menu("Block")
            compose.onNodeWithText("Block").performClick()
            eventually { contact()?.status == "BLOCKED" }
            menu("Unblock")
            eventually { contact() == null }
        }
    }

    @Test fun channelMessagesBothWaysAndTheOwnerRemovesAMember() = AppRun().use { run ->
        run.open("channels")
        compose.onNodeWithText("New channel name").performTextInput("Hikers")
        compose.onNodeWithText("Create").performClick()
        val channel = bo.expect(RoutingPacket.KIND_CHANNEL_ANNOUNCE).channel!!
        waitFor(hasText("Hikers"))
        compose.onNodeWithText("Hikers").performClick()
        // Bo's own announce of the channel enrols him as a member.
        bo.send(bo.packet(RoutingPacket.KIND_CHANNEL_ANNOUNCE, null, channel = channel))
        bo.send(bo.packet(RoutingPacket.KIND_CHAT, null, "Trail is open", channel = channel))
        waitFor(hasText("Trail is open"))
        send("See you there")
        bo.expect(RoutingPacket.KIND_CHAT) { it.channel == channel }

        compose.onNodeWithText("Members").performClick()
        waitFor(hasText("Remove"))
        compose.onNodeWithText("Remove").performClick()
        compose.onAllNodesWithText("Remove").onLast().performClick()
        bo.expect(RoutingPacket.KIND_CHANNEL_REMOVE) { it.body == bo.id }
        compose.waitUntil(10_000) { !shows(hasText("Remove")) }
        assertTrue(runBlocking { app.database.channelMemberDao().forChannel(channel) }.none { it.peerId == bo.id })
    }
}
