/*
 * Stand-in for a fresh process start, not app code. Under Robolectric this class (Test + the
 * manifest's application name, found on the test class path) runs in place of MeshApplication,
 * a new one for every test; but the app's process-wide singletons, and FileProvider's roots (the
 * last test's folders), would outlive it. So each start installs the AndroidKeyStore stand-in and
 * empties those, as a new process finds them, then starts the app as MeshApplication does.
 */
package com.beldarex.mesh

import androidx.core.content.FileProvider
import com.beldarex.mesh.data.MeshDatabase
import com.beldarex.mesh.retention.RetentionPreferences
import com.beldarex.mesh.security.AppLockManager
import com.beldarex.mesh.service.MutePreferences
import com.beldarex.mesh.stubs.AndroidKeyStoreStub
import com.beldarex.mesh.ui.InboxPreferences
import com.beldarex.mesh.ui.SectionPreferences

class TestMeshApplication : MeshApplication() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        for (owner in listOf(
            AppLockManager::class, InboxPreferences::class, SectionPreferences::class,
            RetentionPreferences::class, MutePreferences::class, MeshDatabase::class,
        )) {
            owner.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        LaunchRequest.current.value?.let(LaunchRequest::consume)
        super.onCreate()
    }
}
