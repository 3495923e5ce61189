package com.beldarex.mesh.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remembers which sections the user has collapsed. Stored app-wide by stable section id,
 * so each section opens in the state the user last left it — expanded the first time.
 */
class SectionPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * toSet copies the stored set, so the flow never holds the instance SharedPreferences
     * returned.
     */
    private val _collapsed = MutableStateFlow(
        (prefs.getStringSet(KEY_COLLAPSED, null) ?: emptySet()).toSet(),
    )
    val collapsed: StateFlow<Set<String>> = _collapsed.asStateFlow()

    /** Flips a section between expanded and collapsed, persisting the choice. */
    fun toggle(section: String) {
        val value = _collapsed.value
        // A new set is built on each toggle, so the StateFlow sees a changed value and no emitted
        // set is altered in place.
        val next = if (section in value) value - section else value + section
        // apply() writes in the background, while the flow updates at once.
        prefs.edit().putStringSet(KEY_COLLAPSED, next).apply()
        _collapsed.value = next
    }

    companion object {
        private const val PREFS = "mesh_sections"
        private const val KEY_COLLAPSED = "collapsed"

        @Volatile
        private var instance: SectionPreferences? = null

        /**
         * Double-checked locking creates only one instance. It holds the application context, not
         * the caller's.
         */
        fun get(context: Context): SectionPreferences =
            instance ?: synchronized(this) {
                instance ?: SectionPreferences(context).also { instance = it }
            }
    }
}
