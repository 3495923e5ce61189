/*
 * Checks how the app is entered from outside: a pairing link, a tapped message notification, the
 * Pair tab's scanner, and the QR analyzer fed synthetic frames. The link and notification tests
 * resolve intents through the package manager first, so the manifest's filters are exercised, and
 * then watch the navigation route. The scanner test needs no activity. frameOf builds camera
 * frames from a QR bitmap with dynamic proxies, and QrPairingAnalyzer is driven directly with a
 * MeshViewModel.
 */
package com.beldarex.mesh

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.net.Uri
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.beldarex.mesh.pairing.PairingCode
import com.beldarex.mesh.pairing.QrEncoder
import com.beldarex.mesh.pairing.QrPairingAnalyzer
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.service.MeshNotifications
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.ui.viewmodel.MeshViewModel
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.beldarex.mesh.stubs.WifiP2pRadio
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class LaunchAndPairingTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A 64-character id made of one repeated pair, used as a peer id by several tests.
     */
    private val bo = "ab".repeat(32)

    @Test fun pairingLinkInvitesThePeerOnceAndOpensItsChatOnceUnlocked() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val peer = TestPeer("Bo")
        // PairingCode.encode turns the peer's id and name into the link's URI; setPackage limits
        // resolution to this app.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(PairingCode.encode(peer.id, "Bo"))).setPackage(app.packageName)
        // The manifest's pairing-link filter is what takes it to MainActivity.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(MainActivity::class.java.name, target)
        // The explicit class keeps the launch on the activity that the resolution just confirmed.
        AppRun(link.setClassName(app, target)).use { run ->
            val container = run.startService()
            peer.link()
            compose.onNodeWithText("Skip").performClick()
            compose.waitUntil(5_000) { run.route == "chat/{peerId}" }
            assertEquals(peer.id, run.arg("peerId"))
            // Polls the database from the test thread with runBlocking until the contact row
            // exists with the outgoing pending status; a missing row reads as null and waiting
            // continues.
            compose.waitUntil(5_000) { runBlocking { container.database.contactDao().find(peer.id) }?.status == "PENDING_OUTGOING" }
            // The peer must actually receive the invite, not just see the row change.
            peer.expect(RoutingPacket.KIND_INVITE)

            // The phone turns: the link that started the app is not routed again.
            run.scenario.recreate()
            compose.onNodeWithText("Skip").performClick()
            compose.waitForIdle()
            Thread.sleep(1_000) // an invite would go out from the app's background scope
            // After the recreate no further invite may reach the peer, which shows the link was
            // acted on once.
            assertTrue(peer.received.none { it.kind == RoutingPacket.KIND_INVITE })
        }
    }

    @Test fun openChatExtraOfATappedNotificationOpensThatChat(): Unit = AppRun().use { run ->
        run.startService()
        compose.onNodeWithText("Skip").performClick()
        // Builds the notification for a message hi from Bo, with bo as the peer id.
        val notification = MeshNotifications.buildMessageNotification(run.app, "Bo", "hi", bo, null)
        // Sent as the system sends it: to an activity that takes it without a component's help.
        notification.contentIntent.send()
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // from the shadow.
        val tap = shadowOf(run.app).nextStartedActivity
        // MATCH_DEFAULT_ONLY resolves the intent as an implicit start would, so it has to reach
        // MainActivity through the manifest alone.
        assertEquals(MainActivity::class.java.name, run.app.packageManager.resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)
        // Delivered as a new intent to the running activity, as when the app is already open.
        run.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
        compose.waitUntil(5_000) { run.route == "chat/{peerId}" }
        assertEquals(bo, run.arg("peerId"))
    }

    @Test fun scanACodeOpensFromThePairTab(): Unit = AppRun().use { run ->
        run.startService()
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Pair").performClick()
        compose.onNodeWithText("Scan a code").performClick()
        // Only checks that the scanner screen opened; no frames are analyzed here.
        compose.onNodeWithText("Point the camera at the other person's code").assertExists()
    }

    @Test fun scannerSkipsARefusedCodeTakesTheNextAndThenStops() {
        val viewModel = MeshViewModel(ApplicationProvider.getApplicationContext())
        val paired = mutableListOf<String>()
        // The callback reports success when pairWith returns non-null and records that value; the
        // analyzer takes the boolean to decide whether to keep scanning.
        val analyzer = QrPairingAnalyzer { code -> viewModel.pairWith(code)?.also { paired += it } != null }
        analyzer.analyze(frameOf(viewModel.myPairingCode()))   // our own code: refused
        analyzer.analyze(frameOf(PairingCode.encode(bo, "Bo")))
        // Comes after a successful pairing, so it must not be paired, and paired ends holding bo
        // alone.
        analyzer.analyze(frameOf(PairingCode.encode("cd".repeat(32), "Cy")))
        assertEquals(listOf(bo), paired)
    }

    /** A camera frame (luma plane only) showing the QR that QrEncoder draws for [text]. */
    private fun frameOf(text: String): ImageProxy {
        val qr = QrEncoder.encode(text, 400)
        // One byte per pixel in row order: index i maps to x = i % width and y = i / width, so
        // with a width of 400, i = 401 is (1, 1). Dark modules become 0 and light ones -1, which
        // is 0xFF read as an unsigned luma byte.
        val luma = ByteArray(qr.width * qr.height) { i -> if (qr.get(i % qr.width, i / qr.width)) 0 else -1 }
        val plane = proxy<ImageProxy.PlaneProxy> {
            // A row stride equal to the width and a pixel stride of 1 describe a tightly packed
            // plane; any other method returns null.
            when (it) { "getBuffer" -> ByteBuffer.wrap(luma); "getRowStride" -> qr.width; "getPixelStride" -> 1; else -> null }
        }
        val info = proxy<ImageInfo> { if (it == "getRotationDegrees") 0 else null }
        // Answers format, size, planes and image info from the QR; every other call, close
        // included, returns null.
        return proxy {
            when (it) {
                "getFormat" -> ImageFormat.YUV_420_888; "getWidth" -> qr.width; "getHeight" -> qr.height
                "getPlanes" -> arrayOf(plane); "getImageInfo" -> info; else -> null
            }
        }
    }

    /**
     * Builds a JDK dynamic proxy for interface T; each call is answered from the method name
     * alone, and its arguments are ignored.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T
}
