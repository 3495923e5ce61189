/*
 * Saves the user's retention window in private shared preferences and mirrors it in a StateFlow
 * that observers can collect; callers share one instance obtained through get.
 */
package com.beldarex.mesh.retention

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tiny persistence for the user's retention choice.
 */
class RetentionPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored name falls back to the default window.
     */
    private val _window = MutableStateFlow(RetentionWindow.fromName(prefs.getString(KEY_WINDOW, null)))
    val window: StateFlow<RetentionWindow> = _window.asStateFlow()

    fun set(window: RetentionWindow) {
        // apply writes asynchronously, so the flow below updates without waiting for the disk
        // write.
        prefs.edit().putString(KEY_WINDOW, window.name).apply()
        _window.value = window
    }

    companion object {
        private const val PREFS = "mesh_retention_settings"
        private const val KEY_WINDOW = "retention_window"

        @Volatile
        private var instance: RetentionPreferences? = null

        fun get(context: Context): RetentionPreferences =
            instance ?: synchronized(this) {
                // Checking again under the lock stops two threads that both saw null from creating
                // separate instances.
                instance ?: RetentionPreferences(context).also { instance = it }
            }
    }
}
