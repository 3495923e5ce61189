package com.beldarex.mesh.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remembers when each conversation was last opened, by conversation key, so the inbox can count
 * what arrived since. Stored app-wide; a conversation never opened has no entry.
 */
class InboxPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _opened = MutableStateFlow(
        prefs.all.mapNotNull { (key, value) -> (value as? Long)?.let { key to it } }.toMap(),
    )

    /** Conversation key → last-opened time (epoch ms). */
    val opened: StateFlow<Map<String, Long>> = _opened.asStateFlow()

    /** Records [key] as opened now, persisting it. */
    fun markOpened(key: String) {
        val now = System.currentTimeMillis()
        // apply() writes in the background, while the flow updates at once.
        prefs.edit().putLong(key, now).apply()
        _opened.value = _opened.value + (key to now)
    }

    companion object {
        private const val PREFS = "mesh_inbox_opened"

        @Volatile
        private var instance: InboxPreferences? = null

        /** One instance, holding the application context, not the caller's. */
        fun get(context: Context): InboxPreferences =
            instance ?: synchronized(this) {
                instance ?: InboxPreferences(context).also { instance = it }
            }
    }
}
