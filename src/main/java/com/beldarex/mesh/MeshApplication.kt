/*
 * On each process start, logs a startup line and then asks MeshNotifications to set up the app's
 * notification channels.
 */
package com.beldarex.mesh

import android.app.Application
import android.util.Log
import com.beldarex.mesh.service.MeshNotifications

/**
 * Process entry point. Owns process-level setup: notification channels.
 */
open class MeshApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "BeldaRex Mesh starting")

        // Application.onCreate runs before any of this process's activities, services or receivers
        // are created, so channels exist before they are.
        MeshNotifications.ensureChannels(this)
    }

    companion object {
        private const val TAG = "MeshApplication"
    }
}
