package com.beldarex.mesh

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beldarex.mesh.stubs.WifiP2pRadio
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on this machine (`mvn -B test -Dtest=StartApp`): Robolectric opens MainActivity
 * through the launcher intent, with the stand-ins of stubs/ in place, lets the mesh service start,
 * and writes what the first screen shows to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start(): Unit = AppRun().use { run ->
        run.startService()
        compose.waitForIdle()
        val screen = run.onActivity { activity ->
            val decorView = activity.window.decorView
            Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888).also { decorView.draw(Canvas(it)) }
        }
        File("target/first-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("first screen: " + File("target/first-screen.png").absolutePath)
    }
}
