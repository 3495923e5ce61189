/*
 * Exercises the chat, channel and moderation screens through Compose against a running app, with
 * the test peer Bo on the other end of the mesh. Each test runs inside AppRun().use. open starts
 * the service, links and befriends Bo, skips the lock screen, then navigates straight to a route.
 * From there the test drives the UI and checks three things: packets Bo received through
 * awaitPacket, rows in the app's database through its DAOs, and what is on screen through shows
 * and waitFor. awaitPacket removes each packet it matches from bo.received, so a later call for
 * the same kind waits for a fresh packet.
 */
package com.beldarex.mesh.ui.screens

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.core.content.FileProvider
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
import androidx.compose.ui.test.performScrollTo
import com.beldarex.mesh.AppRun
import com.beldarex.mesh.channels.ChannelRoster
import com.beldarex.mesh.channels.RosterEntry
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
    /**
     * An empty compose rule launches nothing itself; the screens come from the activity that
     * AppRun starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val bo = TestPeer("Bo")
    private lateinit var mesh: AppContainer
    /**
     * Read through mesh on every access, so it works only after open has set mesh.
     */
    private val me get() = mesh.identity.value.peerId

    /** The app from its launcher, lock skipped, Bo linked and a contact; then [route] opened. */
    private fun AppRun.open(route: String) {
        // mesh must be set before befriend, which is handed the container.
        mesh = startService()
        bo.link().befriend(mesh)
        // Skip is pressed and the UI left idle before the navController is touched.
        compose.onNodeWithText("Skip").performClick()
        compose.waitForIdle()
        onActivity { it.navController!!.navigate(route) }
    }

    /**
     * Uses onAllNodes and checks the list, so an absent node yields false instead of throwing as
     * onNode would.
     */
    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(matcher: SemanticsMatcher) = eventually { shows(matcher) }
    private fun send(text: String) {
        // onNode needs exactly one editable field on screen; the text is typed into it, then the
        // Send button is pressed.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }
    /** The next packet of [kind] Bo got that [match]es, waited for with the app's main thread running. */
    private fun awaitPacket(kind: String, match: (RoutingPacket) -> Boolean = { true }): RoutingPacket {
        var got: RoutingPacket? = null
        eventually {
            // The match is removed from bo.received, so two waits for KIND_CHAT return two
            // different packets.
            got = bo.received.firstOrNull { it.kind == kind && match(it) }?.also { bo.received.remove(it) }
            got != null
        }
        return got!!
    }
    private fun menu(item: String) {
        // The overflow button is waited for first, since the screen may still be composing after
        // navigation or a dialog.
        waitFor(hasContentDescription("More options for Bo"))
        compose.onNodeWithContentDescription("More options for Bo").performClick()
        compose.onNodeWithText(item).performClick()
    }
    /** [uri] picked as the file to attach, as the system's picker hands it back. */
    private fun AppRun.attach(uri: Uri) {
        compose.onNodeWithText("Attach").performClick()
        onActivity {
            // The picker that Attach started is taken from the shadow activity's queue and
            // answered with RESULT_OK and the URI as data, as a real picker returns it.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
    /**
     * Blocks the test thread on the DAO lookup; null means no such row.
     */
    private fun row(id: String) = runBlocking { mesh.database.messageDao().find(id) }
    private fun contact() = runBlocking { mesh.database.contactDao().find(bo.id) }

    @Test fun sentMessageIsDeliveredAndAReceivedOneIsRead() = AppRun().use { run ->
        run.open("chat/${bo.id}")
        send("Hello Bo")
        // The first chat packet Bo receives is this message.
        val sent = awaitPacket(RoutingPacket.KIND_CHAT)
        // A delivered receipt points at the sent packet through ackFor; the bubble then shows
        // "Delivered".
        bo.send(bo.packet(RoutingPacket.KIND_RECEIPT_DELIVERED, me) { it.copy(ackFor = sent.id) })
        waitFor(hasContentDescription("Delivered"))

        // also(bo::send) sends the packet and keeps it, so its id can be checked later.
        val hi = bo.packet(RoutingPacket.KIND_CHAT, me, "Hi from Bo").also(bo::send)
        waitFor(hasText("Hi from Bo"))
        // Showing Bo's message makes the app send a read receipt whose ackFor is that message's
        // id. The stored row's status becomes "Read".
        assertEquals(hi.id, awaitPacket(RoutingPacket.KIND_RECEIPT_READ).ackFor)
        assertEquals("Read", row(hi.id)!!.status)
    }

    @Test fun replyReactAndDeleteForEveryone() = AppRun().use { run ->
        run.open("chat/${bo.id}")
        val question = bo.packet(RoutingPacket.KIND_CHAT, me, "Coming tonight?").also(bo::send)
        waitFor(hasText("Coming tonight?"))
        // Tapping a bubble opens its actions: Reply, the reaction emoji, and Delete for everyone.
        compose.onNodeWithText("Coming tonight?").performClick()
        compose.onNodeWithText("Reply").performClick()
        send("Yes")
        // The reply carries the question's id as replyToId, and the bubble shows a "↪" quote of
        // it.
        val answer = awaitPacket(RoutingPacket.KIND_CHAT) { it.replyToId == question.id }
        waitFor(hasText("↪ Coming tonight?"))

        compose.onNodeWithText("Coming tonight?").performClick()
        compose.onNodeWithText("👍").performClick()
        // A reaction goes out with ackFor naming the message reacted to and the emoji as its body.
        assertEquals("👍", awaitPacket(RoutingPacket.KIND_REACTION) { it.ackFor == question.id }.body)
        // Bo's reaction to the reply shows on the app's copy of that bubble.
        bo.send(bo.packet(RoutingPacket.KIND_REACTION, me, "❤️") { it.copy(ackFor = answer.id) })
        waitFor(hasText("❤️"))

        compose.onNodeWithText("Yes").performClick()
        compose.onNodeWithText("Delete for everyone").performClick()
        // Deleting sends KIND_DELETE with ackFor naming the message, and the bubble then
        // disappears from the screen.
        awaitPacket(RoutingPacket.KIND_DELETE) { it.ackFor == answer.id }
        eventually { !shows(hasText("Yes")) }
    }

    @Test fun attachmentShowsItsProgressUntilDone() = AppRun().use { run ->
        run.open("chat/${bo.id}")
        // What a file picker returns: a content URI (here the app's own provider's), for a file big
        // enough that its transfer lasts some frames.
        val file = File(run.app.cacheDir, "notes.txt").apply { writeText("x".repeat(8_000_000)) }
        // The file holds 8,000,000 bytes, so the percentage shown during the transfer stays on
        // screen long enough to be caught.
        run.attach(FileProvider.getUriForFile(run.app, AUTHORITY, file))
        // Progress appears as text containing "%"; a substring match catches any value.
        waitFor(hasText("%", substring = true))
        val offer = awaitPacket(RoutingPacket.KIND_FILE_OFFER)
        awaitPacket(RoutingPacket.KIND_FILE_DONE)
        // After FILE_DONE reaches Bo, the percentage text goes away.
        eventually { !shows(hasText("%", substring = true)) }
        // The finished attachment shows as a type label with the file's extension.
        compose.onNodeWithText("📝 Text · txt").assertExists()
        assertEquals("Complete", row(offer.id)!!.attachmentState)
    }

    @Test fun aNewMessageShowsWithoutScrolling(): Unit = AppRun().use { run ->
        run.open("chat/${bo.id}")
        // A 61-line message ("Directions:" plus 60 lines of "turn left"), so the next message
        // lands below it in the list.
        bo.send(bo.packet(RoutingPacket.KIND_CHAT, me, "Directions:\n" + "turn left\n".repeat(60)))
        waitFor(hasText("Directions:", substring = true))
        bo.send(bo.packet(RoutingPacket.KIND_CHAT, me, "Got it?"))
        waitFor(hasText("Got it?"))
        // assertIsDisplayed requires the node to be on screen, so the list must have moved to the
        // new message with no scroll from the test.
        compose.onNodeWithText("Got it?").assertIsDisplayed()
    }

    @Test fun myReactionShowsOnMyBubbleAndReachesBo() = AppRun().use { run ->
        run.open("chat/${bo.id}")
        send("Lunch at noon?")
        val lunch = awaitPacket(RoutingPacket.KIND_CHAT)
        compose.onNodeWithText("Lunch at noon?").performClick()
        compose.onNodeWithText("😂").performClick()
        // The app's own reaction reaches Bo with ackFor naming the message, and also shows on the
        // app's bubble.
        assertEquals("😂", awaitPacket(RoutingPacket.KIND_REACTION) { it.ackFor == lunch.id }.body)
        waitFor(hasText("😂"))
    }

    @Test fun aPickedFileIsSentUnderItsNameAndOpens() = AppRun().use { run ->
        run.open("chat/${bo.id}")
        // A document provider's URI: an id for its last segment, the file's name as its display name.
        val file = File(run.app.cacheDir, "1234").apply { writeText("Meet at the north gate") }
        // The fourth argument gives the URI the display name "Trip notes.txt" while the file on
        // disk is "1234"; the offer must carry the display name.
        run.attach(FileProvider.getUriForFile(run.app, AUTHORITY, file, "Trip notes.txt"))
        val offer = awaitPacket(RoutingPacket.KIND_FILE_OFFER)
        assertEquals("Trip notes.txt", offer.fileName)
        waitFor(hasContentDescription("Sent"))
        compose.onNodeWithText("Trip notes.txt").performClick()
        compose.onNodeWithText("Open").performClick()
        // Open starts a chooser. The view intent wrapped in its EXTRA_INTENT must point at the
        // provider URI of the saved copy at the row's attachmentPath.
        val chooser = run.onActivity { shadowOf(it).nextStartedActivity }
        assertEquals(FileProvider.getUriForFile(run.app, AUTHORITY, File(row(offer.id)!!.attachmentPath!!)),
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data)
    }

    @Test fun personMenuMutesVerifiesReportsBlocksAndUnblocks() = ModerationServer().use { server ->
        System.setProperty(ReportOutbox.ENDPOINT_PROPERTY, server.endpoint)
        AppRun().use { run ->
            run.open("chat/${bo.id}")
            // Muted: Bo's message arrives but posts no notification, while a later one from Cy does.
            menu("Mute notifications")
            bo.send(bo.packet(RoutingPacket.KIND_CHAT, me, "psst"))
            waitFor(hasText("psst"))
            // Cy is linked but never befriended.
            val cy = TestPeer("Cy").link()
            cy.send(cy.packet(RoutingPacket.KIND_CHAT, me, "hey"))
            val manager = shadowOf(run.app.getSystemService(NotificationManager::class.java))
            // Collects the EXTRA_TEXT of every posted notification, so messages can be looked up
            // by their text.
            fun posted() = manager.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
            eventually { "hey" in posted() }
            // Checked only after Cy's notification appears, so Bo's earlier message has had time
            // to post one if it were going to.
            assertFalse("psst" in posted())

            menu("Verify safety number")
            // The number Bo's phone shows for this one: the same digits on both.
            compose.onNodeWithText(SafetyNumber.of(bo.id, me)).assertExists()
            compose.onNodeWithText("Numbers match: mark verified").performClick()
            waitFor(hasText("✓ Verified"))
            // Marking the contact verified is stored on its database row.
            assertTrue(contact()!!.verified)
            compose.onNodeWithText("Back").performClick()

            menu("Report user")
            compose.onNodeWithText("Spam or scams").performClick()
            // performScrollTo brings the checkbox into view before it is clicked.
            compose.onNodeWithText("Also block Bo").performScrollTo().performClick()
            compose.onNodeWithText("Send report").performClick()
            eventually { server.reports.size == 1 }
            // Exactly one report reaches the server, and it names Bo's id.
            assertTrue(server.reports.single().contains(bo.id))

            menu("Block")
            // The second "Block" confirms the first.
            compose.onNodeWithText("Block").performClick()
            eventually { contact()?.status == "BLOCKED" }
            menu("Unblock")
            // Unblocking removes the contact row instead of restoring an earlier status.
            eventually { contact() == null }
        }
    }

    @Test fun disconnectLocksTheChatOnBothPhones() = AppRun().use { run ->
        run.open("chat/${bo.id}")
        menu("Disconnect and lock chat")
        compose.onNodeWithText("Disconnect").performClick()
        // Disconnecting sends Bo an invite decline and deletes his contact row.
        awaitPacket(RoutingPacket.KIND_INVITE_DECLINE)
        eventually { contact() == null }

        // Friends again, then Bo disconnects: the app's chat with him locks.
        bo.befriend(mesh)
        // Befriending again brings the composer back.
        waitFor(hasSetTextAction())
        // This time Bo's own decline locks the chat: the locked notice shows and no text field is
        // left.
        bo.send(bo.packet(RoutingPacket.KIND_INVITE_DECLINE, me))
        waitFor(hasText("This chat is locked until you and Bo are connected."))
        assertFalse(shows(hasSetTextAction()))
    }

    @Test fun channelMessagesBothWaysAndTheOwnerRemovesAMember() = AppRun().use { run ->
        run.open("channels")
        compose.onNodeWithText("New channel name").performTextInput("Hikers")
        compose.onNodeWithText("Create").performClick()
        // The channel id is taken from the announce packet the app sent Bo after Create.
        val channel = awaitPacket(RoutingPacket.KIND_CHANNEL_ANNOUNCE).channel!!
        waitFor(hasText("Hikers"))
        compose.onNodeWithText("Hikers").performClick()
        // Bo's own announce of the channel enrols him as a member.
        bo.send(bo.packet(RoutingPacket.KIND_CHANNEL_ANNOUNCE, null, channel = channel))
        // A channel chat carries no recipient, only the channel.
        bo.send(bo.packet(RoutingPacket.KIND_CHAT, null, "Trail is open", channel = channel))
        waitFor(hasText("Trail is open"))
        send("See you there")
        // The app's own message goes out tagged with the same channel.
        awaitPacket(RoutingPacket.KIND_CHAT) { it.channel == channel }

        compose.onNodeWithText("Members").performClick()
        waitFor(hasText("Remove"))
        compose.onNodeWithText("Remove").performClick()
        // The first Remove is on Bo's member row. The second click goes to the last node with that
        // text once the confirmation is showing.
        compose.onAllNodesWithText("Remove").onLast().performClick()
        // Removal sends KIND_CHANNEL_REMOVE with Bo's id as its body, and Bo's member row is then
        // gone from the database.
        awaitPacket(RoutingPacket.KIND_CHANNEL_REMOVE) { it.body == bo.id }
        eventually { !shows(hasText("Remove")) }
        assertTrue(runBlocking { mesh.database.channelMemberDao().forChannel(channel) }.none { it.peerId == bo.id })
    }

    @Test fun channelChatClosesWhenTheOwnerRemovesThisPhone() = AppRun().use { run ->
        run.open("channels")
        // Bo announces channel "trail" under the name "Trail".
        bo.send(bo.packet(RoutingPacket.KIND_CHANNEL_ANNOUNCE, null, channel = "trail") { it.copy(name = "Trail") })
        waitFor(hasText("Trail"))
        compose.onNodeWithText("Trail").performClick()
        compose.onNodeWithText("Join").performClick()
        waitFor(hasText("Leave"))
        // Once joined, tapping the channel opens its chat.
        compose.onNodeWithText("Trail").performClick()
        // Once the list has gone, the chat's title: its channel row's name (until the row is read, its id "trail").
        waitFor(hasText("Trail"))
        // A roster whose only entry is Bo with role OWNER, encoded into the packet body as a
        // string.
        val roster = ChannelRoster("trail", 1, bo.id, listOf(RosterEntry(bo.id, "Bo", "OWNER")))
        bo.send(bo.packet(RoutingPacket.KIND_CHANNEL_ROSTER, null, String(roster.encode()), channel = "trail"))
        // Waits until the stored channel names Bo as owner before the removal goes out, so the
        // removal arrives after the roster is applied.
        eventually { runBlocking { mesh.database.channelDao().find("trail") }?.ownerId == bo.id }
        // The removal names this phone's id as its body.
        bo.send(bo.packet(RoutingPacket.KIND_CHANNEL_REMOVE, null, me, channel = "trail"))
        // Being removed sends the app back to the channel list with no composer, and Bo never
        // receives a chat packet from it.
        waitFor(hasText("Your channels"))
        assertEquals("channels", run.route)
        assertFalse(shows(hasContentDescription("Send")))
        assertTrue(bo.received.none { it.kind == RoutingPacket.KIND_CHAT })
    }

    /**
     * The FileProvider authority used both to build the attached URIs and to check the URI that
     * Open hands out.
     */
    private companion object { const val AUTHORITY = "com.beldarex.mesh.fileprovider" }
}
