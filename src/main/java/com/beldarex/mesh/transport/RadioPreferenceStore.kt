package com.beldarex.mesh.transport

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Device-local persistence for the user's [RadioPreference], stored in SharedPreferences and read
 * synchronously on construction.
 */
class RadioPreferenceStore(context: Context) {

    /**
     * applicationContext keeps the store from holding on to an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * load() runs during construction and reads prefs, so prefs must be declared above this line.
     */
    private val _preference = MutableStateFlow(load())

    /** Hot state of the current selection. */
    val preference: StateFlow<RadioPreference> = _preference.asStateFlow()

    /** Persists [value] and publishes it. */
    fun set(value: RadioPreference) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a store built later reads the new value.
        prefs.edit().putString(KEY, value.name).apply()
        _preference.value = value
    }

    /** Reads the stored preference; a missing or unknown value yields the default. */
    private fun load(): RadioPreference {
        val name = prefs.getString(KEY, null) ?: return RadioPreference.DEFAULT
        // The enum name is the stored format. Renaming or removing a constant makes valueOf throw,
        // and the stored choice falls back to DEFAULT.
        return runCatching { RadioPreference.valueOf(name) }.getOrDefault(RadioPreference.DEFAULT)
    }

    companion object {
        /**
         * Changing either name loses every stored choice.
         */
        private const val PREFS = "mesh_radio"
        private const val KEY = "radio_preference"
    }
}
