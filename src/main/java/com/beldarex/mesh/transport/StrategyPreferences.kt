package com.beldarex.mesh.transport

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the active [TransportStrategy] across launches in SharedPreferences
 * and exposes it as a [StateFlow].
 *
 * When nothing has been stored yet, or the stored name is no longer a valid
 * strategy, [load] falls back to [DEFAULT].
 */
class StrategyPreferences(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * load() reads prefs during construction, so prefs must stay declared above this line.
     */
    private val _strategy = MutableStateFlow(load())
    val strategy: StateFlow<TransportStrategy> = _strategy.asStateFlow()

    fun set(value: TransportStrategy) {
        // apply() saves in the background; the flow updates immediately without waiting for the
        // write.
        prefs.edit().putString(KEY, value.name).apply()
        _strategy.value = value
    }

    private fun load(): TransportStrategy {
        val stored = prefs.getString(KEY, null) ?: return DEFAULT
        // valueOf throws on an unknown name; renaming a constant resets every stored choice to
        // DEFAULT.
        return runCatching { TransportStrategy.valueOf(stored) }.getOrDefault(DEFAULT)
    }

    companion object {
        private const val PREFS = "mesh_strategy"
        private const val KEY = "transport_strategy"

        /** What a fresh install starts on. */
        val DEFAULT: TransportStrategy = TransportStrategy.BALANCED
    }
}
