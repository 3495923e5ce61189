package com.beldarex.mesh

import android.app.NotificationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.beldarex.mesh.crypto.ChannelKey
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.service.MeshNotifications
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.ui.viewmodel.MeshViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class ChatsAndChannelsTest {
    /**
     * An empty rule because AppRun launches MainActivity itself; the rule only finds the
     * composition that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns false instead of throwing when nothing matches, so it can be polled inside
     * waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reads the MeshViewModel scoped to the activity, on the activity's thread through onActivity.
     */
    private fun totalUnread(run: AppRun) =
        run.onActivity { ViewModelProvider(it)[MeshViewModel::class.java].totalUnread.value }

    @Test fun inboxCountsAReceivedMessageAndOpeningTheChatOrMarkAsReadClearsIt(): Unit = AppRun().use { run ->
        val container = run.startService()
        val bob = TestPeer("bob").link().apply { befriend(container) }
        compose.onNodeWithText("Skip").performClick()
        bob.send(bob.packet(RoutingPacket.KIND_CHAT, container.identity.value.peerId, "Are you at the camp?"))
        compose.waitUntil(10_000) { shows("Are you at the camp?") }
        // One unread on the row, and in the total the chats tab's badge shows.
        compose.onNodeWithText("1").assertExists()
        compose.waitUntil(5_000) { totalUnread(run) == 1 }

        compose.onNodeWithText("bob").performClick()
        compose.waitUntil(5_000) { run.route == "chat/{peerId}" }
        // The route is the pattern with its placeholder, so the actual peer is checked through the
        // argument.
        assertEquals(bob.id, run.arg("peerId"))
        compose.waitForIdle()
        // Back from the chat returns to the list, where the badge must be gone because the chat
        // was opened.
        run.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { shows("Are you at the camp?") }
        compose.onAllNodesWithText("1").assertCountEquals(0)
        assertEquals(0, totalUnread(run))

        // "Mark as read" on the message's notification clears the badge too.
        bob.send(bob.packet(RoutingPacket.KIND_CHAT, container.identity.value.peerId, "Still there?"))
        val notifications = shadowOf(run.app.getSystemService(NotificationManager::class.java))
        // Notifications are looked up by the hashCode of the conversation key built for bob with a
        // null second argument.
        fun posted() = notifications.getNotification(MeshNotifications.conversationKey(bob.id, null).hashCode())
        compose.waitUntil(5_000) { totalUnread(run) == 1 && posted() != null }
        // actions[1] is the notification's second action; sending its PendingIntent is what a tap
        // on Mark as read does.
        posted().actions[1].actionIntent.send()
        compose.waitUntil(5_000) { totalUnread(run) == 0 }
    }

    @Test fun aMessageRelayedTwoHopsShowsInTheHeader(): Unit = AppRun().use { run ->
        val container = run.startService()
        val bob = TestPeer("bob").link().apply { befriend(container) }
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("None yet").assertExists()
        // The packet is copied with hop = 2 before sending, so the app stores a message that
        // reached it over two hops.
        bob.send(bob.packet(RoutingPacket.KIND_CHAT, container.identity.value.peerId, "Via two phones") { it.copy(hop = 2) })
        // The header should then show the longest path, 2, and one relayed message in place of
        // None yet.
        compose.waitUntil(10_000) { shows("2 hops · 1 relayed") }
    }

    @Test fun channelsTabCreatesListsMembersLeavesAndJoins(): Unit = AppRun().use { run ->
        run.startService()
        val bob = TestPeer("bob").link()
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Channels").performClick()

        compose.onNodeWithText("New channel name").performTextInput("Ops")
        compose.onNodeWithText("Create").performClick()
        // Creating and leaving a channel go through the app asynchronously, so each step waits for
        // the list to change.
        compose.waitUntil(5_000) { shows("Ops") }
        compose.onNodeWithText("Members").performClick()
        compose.waitUntil(5_000) { shows("owner") }
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Leave").performClick()
        compose.waitUntil(5_000) { !shows("Ops") }

        // Bob's open channel, heard nearby, joined from its dialog.
        bob.send(bob.packet(RoutingPacket.KIND_CHANNEL_ANNOUNCE, null, channel = "field") { it.copy(name = "Field") })
        compose.waitUntil(5_000) { shows("Field") }
        compose.onNodeWithText("Field").performClick()
        compose.onNodeWithText("Join").performClick()
        compose.waitUntil(5_000) { shows("Leave") }
        compose.onNodeWithText("Field").assertExists()
    }

    @Test fun aCancelledJoinLeavesNoPasswordForTheNextJoin(): Unit = AppRun().use { run ->
        run.startService()
        val bob = TestPeer("bob").link()
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Channels").performClick()
        // A fresh salt per run; the announced key check is derived from the password pw, which
        // this test never types.
        val salt = ChannelKey.randomSalt()
        val check = ChannelKey.keyCheck(ChannelKey.derive("pw".toCharArray(), salt))
        // The key check and salt ride on the announce, and with them the join dialog asks for a
        // Password.
        bob.send(bob.packet(RoutingPacket.KIND_CHANNEL_ANNOUNCE, null, check, "vault") { it.copy(name = "Vault", data = salt) })
        compose.waitUntil(5_000) { shows("Vault") }
        compose.onNodeWithText("Vault").performClick()
        compose.onNodeWithText("Password").performTextInput("typo")
        // Cancelling after typing must drop the text, so reopening the same channel finds an empty
        // Password field and no typo node.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Vault").performClick()
        compose.onNodeWithText("typo").assertDoesNotExist()
        compose.onNodeWithText("Password").assertExists()
    }
}
