/*
 * Stores one mute flag per conversation key in a private preferences file, and a key that was
 * never set reads as unmuted. One shared instance is created lazily under double-checked locking.
 */
package com.beldarex.mesh.service

import android.content.Context
import android.content.SharedPreferences

/** Tiny SharedPreferences-backed per-conversation mute flag, keyed by the conversation key. */
class MutePreferences(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isMuted(conversationKey: String): Boolean = prefs.getBoolean(conversationKey, false)

    fun setMuted(conversationKey: String, muted: Boolean) {
        // apply updates the in-memory value at once, so isMuted sees it immediately, while the
        // disk write happens later.
        prefs.edit().putBoolean(conversationKey, muted).apply()
    }

    companion object {
        private const val PREFS = "mesh_mutes"

        @Volatile private var instance: MutePreferences? = null

        fun get(context: Context): MutePreferences = instance ?: synchronized(this) {
            instance ?: MutePreferences(context).also { instance = it }
        }
    }
}
