package com.beldarex.mesh.security

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the in-memory unlock flag of the local App Lock.
 *
 * [lock] / [unlock] / [configure] / [disable] are deterministic state transitions;
 * callers update [state] via these methods only.
 */
class AppLockManager(
    private val context: Context,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** PIN credential store. */
    val pinStore = PinStore(context)

    // Initializers run in declaration order, so pinStore must stay declared above this line
    // because loadInitialState reads it.
    private val _state = MutableStateFlow(loadInitialState())

    /** Observable state. Collect to drive the App Lock gate. */
    val state: StateFlow<LockState> = _state.asStateFlow()

    private fun loadInitialState(): LockState {
        val configured = pinStore.isConfigured()
        return LockState(
            enabled = configured,
            pinConfigured = configured,
            unlocked = !configured,
        )
    }

    /** Marks the session as locked (no-op when the lock is disabled). */
    fun lock() {
        if (!_state.value.enabled) return
        _state.value = _state.value.copy(unlocked = false)
    }

    /** Marks the session as unlocked and clears failed-attempt tracking. */
    fun unlock() {
        _state.value = _state.value.copy(
            unlocked = true,
            failedAttempts = 0,
            lockedOutUntil = 0L,
        )
    }

    /** Enables the lock with a PIN and starts an unlocked session. */
    fun configure(pin: CharArray) {
        pinStore.setPin(pin)
        _state.value = _state.value.copy(
            enabled = true, pinConfigured = true, unlocked = true,
            failedAttempts = 0, lockedOutUntil = 0L,
        )
    }

    /** Disables the lock and clears the stored PIN. */
    fun disable() {
        pinStore.clear()
        // A fresh LockState also resets failedAttempts and any active lockout.
        _state.value = LockState(enabled = false, pinConfigured = false, unlocked = true)
    }

    /**
     * Verifies a PIN attempt; after [MAX_ATTEMPTS] consecutive failures PIN entry is
     * refused for [LOCKOUT_MS]. Returns `false` immediately while locked out.
     */
    fun verifyPin(pin: CharArray): Boolean {
        val cur = _state.value
        // During a lockout the PIN is not checked and the counters stay unchanged, so attempts
        // here neither count nor extend the lockout.
        if (cur.lockedOutUntil > clock()) return false
        val ok = pinStore.verify(pin)
        _state.value = when {
            ok -> cur.copy(unlocked = true, failedAttempts = 0, lockedOutUntil = 0L)
            else -> {
                val attempts = cur.failedAttempts + 1
                // For example, the fifth consecutive failure at time t sets lockedOutUntil to t +
                // 30_000 and resets the counter, so five more failures are needed to lock out
                // again.
                val lock = if (attempts >= MAX_ATTEMPTS) LOCKOUT_MS else 0L
                cur.copy(
                    failedAttempts = if (attempts >= MAX_ATTEMPTS) 0 else attempts,
                    lockedOutUntil = if (lock > 0) clock() + lock else cur.lockedOutUntil,
                )
            }
        }
        return ok
    }

    /** True while the brute-force lockout is still active. */
    fun isLockedOut(): Boolean = _state.value.lockedOutUntil > clock()

    companion object {
        private const val PREFS = "mesh_app_lock_settings"
        const val MAX_ATTEMPTS = 5
        const val LOCKOUT_MS = 30_000L

        @Volatile private var instance: AppLockManager? = null
        // Only the first caller's context is used; later calls return that instance whatever
        // context they pass.
        fun get(context: Context): AppLockManager =
            instance ?: synchronized(this) {
                instance ?: AppLockManager(context).also { instance = it }
            }
    }
}
