package com.beldarex.mesh

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.ui.MeshDiagnostics
import kotlinx.coroutines.runBlocking
import com.beldarex.mesh.stubs.WifiAwareRadio
import com.beldarex.mesh.stubs.WifiP2pRadio
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class, WifiAwareRadio::class])
class SearchAndDiagnosticsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun searchFindsAStoredMessage(): Unit = AppRun().use { run ->
        val container = run.startService()
        runBlocking {
            container.database.messageDao().upsert(
                MessageEntity("m1", "ab".repeat(32), container.identity.value.peerId, null,
                    "Meet at the old bridge", System.currentTimeMillis(), 10, 0, "Delivered"),
            )
        }
        compose.onNodeWithText("Skip").performClick()
        compose.waitForIdle()
        run.onActivity { it.navController!!.navigate("search") }
        compose.onNode(hasSetTextAction()).performTextInput("bridge")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("1 match(es), newest first.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Meet at the old bridge").assertIsDisplayed()
    }

    @Test fun diagnosticsShowsTheRadiosThatRun(): Unit = AppRun().use { run ->
        val container = run.startService()
        compose.onNodeWithText("Skip").performClick()
        compose.waitForIdle()
        run.onActivity { it.navController!!.navigate("diagnostics") }
        // Under Robolectric the Wi-Fi radios run and Bluetooth is off.
        val running = container.transportManager.availableTransports()
            .filter { it.isAvailable.value }.map { MeshDiagnostics.radioName(it.type.name) }
        assertTrue(running.isNotEmpty())
        // The "Active radios" line, then one entry per radio.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(running.joinToString(", "))).fetchSemanticsNodes().isNotEmpty() }
        running.forEach { compose.onNodeWithText(it).assertExists() }
    }
}
