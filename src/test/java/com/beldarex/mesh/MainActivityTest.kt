/*
 * Drives MainActivity under Robolectric through AppRun and checks the first-launch flow and the
 * app lock through the Compose UI. Each test opens the app in an AppRun inside use, so the run is
 * closed even when an assertion fails. The empty compose rule reads whatever screen that run's
 * activity shows. The lock test installs an AppLockManager built on a test clock before the app
 * starts, so a lockout can end without waiting in real time.
 */
package com.beldarex.mesh

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.security.AppLockManager
import com.beldarex.mesh.di.MeshServiceHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.beldarex.mesh.stubs.WifiP2pRadio
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class MainActivityTest {
    /**
     * The rule launches no activity of its own; it finds the Compose content of the activity
     * AppRun opens.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The empty state of the chat list, used as the sign that the chats screen is showing.
     */
    private val chatsList = "No conversations yet. Pair with someone or join a channel to start."

    /**
     * grant = false leaves the runtime permissions ungranted, so the launch raises a permission
     * request that the test can read and answer.
     */
    @Test fun launcherOpensLockSetupAsksPermissionsStartsServiceAndSkipShowsChats(): Unit = AppRun(grant = false).use { run ->
        compose.onNodeWithText("Protect BeldaRex Mesh").assertIsDisplayed()
        // The user answers the permission request; then the service starts.
        val asked = run.onActivity { shadowOf(it).lastRequestedPermission }
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in asked.requestedPermissions)
        run.onActivity {
            // An IntArray of zeros answers every requested permission with
            // PackageManager.PERMISSION_GRANTED, whose value is 0.
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        }
        run.startService()
        assertTrue(MeshServiceHolder.isConnected.value)

        // Skip leaves the lock setup without a code and lands on the chats route.
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText(chatsList).assertIsDisplayed()
        assertEquals("chats", run.route)
    }

    @Test fun pinSetThenLockedInBackgroundWrongCodeRefusedRightCodeUnlocksLockOutEnds() {
        // The app's lock runs on a clock the test moves.
        var now = System.currentTimeMillis()
        // The singleton field is replaced before AppRun starts the activity, so the app uses this
        // manager. Its clock lambda returns the local now, which the test moves forward below.
        AppLockManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(null, AppLockManager(ApplicationProvider.getApplicationContext()) { now })
        AppRun().use { run ->
            run.startService()
            compose.onNodeWithText("New code").performTextInput("12")
            compose.onNodeWithText("Set code").performClick()
            compose.onNodeWithText("Code must be at least 4 digits").assertIsDisplayed()
            // performTextInput appends, so the field now holds 1234, the code used to unlock
            // later.
            compose.onNodeWithText("New code").performTextInput("34")
            compose.onNodeWithText("Set code").performClick()
            compose.onNodeWithText(chatsList).assertIsDisplayed()

            background(run)
            compose.onNodeWithText("BeldaRex Mesh is locked").assertIsDisplayed()
            unlockWith("0000")
            compose.onNodeWithText("Incorrect code").assertIsDisplayed()
            unlockWith("1234")
            compose.onNodeWithText(chatsList).assertIsDisplayed()

            background(run)
            repeat(5) { unlockWith("9999") }
            compose.onNodeWithText("Too many attempts. Try again in a moment.").assertIsDisplayed()
            compose.onNodeWithText("Unlock").assertIsNotEnabled()
            // Both clocks move: now for the lock manager's lockout check, and mainClock for the
            // Compose UI, which keeps its own time.
            now += AppLockManager.LOCKOUT_MS
            compose.mainClock.advanceTimeBy(AppLockManager.LOCKOUT_MS)
            unlockWith("1234")
            compose.onNodeWithText(chatsList).assertIsDisplayed()
        }
    }

    private fun background(run: AppRun) {
        // Stopping the activity and resuming it is the trip to the background that locks the app
        // again.
        run.scenario.moveToState(Lifecycle.State.CREATED)
        run.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun unlockWith(code: String) {
        compose.onNodeWithText("Code").performTextInput(code)
        compose.onNodeWithText("Unlock").performClick()
    }
}
