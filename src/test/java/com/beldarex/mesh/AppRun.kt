package com.beldarex.mesh

import android.app.Application
import android.content.Intent
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.di.MeshServiceHolder
import com.beldarex.mesh.permissions.PermissionCoordinator
import com.beldarex.mesh.service.MeshForegroundService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWifiAwareManager

/**
 * The app as a phone starts it: [MainActivity] from [intent] (the launcher's by default), then the
 * mesh service that the activity asked the system for. With [grant] the user has already granted
 * the runtime permissions. Test classes install the radio stand-ins of stubs/ with
 * `@Config(shadows = [WifiP2pRadio::class, WifiAwareRadio::class])`.
 */
class AppRun(intent: Intent? = null, grant: Boolean = true) : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()

    init {
        if (grant) shadowOf(app).grantPermissions(*PermissionCoordinator.runtimePermissions().toTypedArray())
        // The Wi-Fi Aware radio hands out sessions, as a phone's does (Robolectric's gives none).
        val aware = app.getSystemService(WifiAwareManager::class.java)
        shadowOf(aware).apply {
            setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, Binder(), 1))
            setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(aware, 1, 2))
            setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 3))
        }
    }

    val scenario: ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    private var service: ServiceController<MeshForegroundService>? = null

    /** Runs the service start the activity asked for, as the system would, and returns its container. */
    fun startService(): AppContainer {
        val started = checkNotNull(shadowOf(app).nextStartedService) { "the app started no service" }
        service = Robolectric.buildService(MeshForegroundService::class.java, started).create().startCommand(0, 1)
        return checkNotNull(MeshServiceHolder.appContainer)
    }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: Result<T>? = null
        scenario.onActivity { result = runCatching { block(it) } }
        return result!!.getOrThrow()
    }

    /** The route the tabs show now, e.g. "chat/{peerId}", and its arguments. */
    val route: String? get() = onActivity { it.navController?.currentBackStackEntry?.destination?.route }
    fun arg(name: String): String? = onActivity { it.navController?.currentBackStackEntry?.arguments?.getString(name) }

    override fun close() {
        scenario.close()
        service?.destroy()
    }
}
