package com.beldarex.mesh.security

/**
 * Immutable snapshot of the App Lock state.
 *
 * @property enabled        whether App Lock is enabled
 * @property pinConfigured  whether a PIN is currently stored (= eligible to lock)
 * @property unlocked       current in-memory unlock state for the running session
 * @property failedAttempts consecutive PIN failures since the last success (brute-force lockout)
 * @property lockedOutUntil epoch-ms timestamp until which PIN entry is refused (0 = not locked out)
 */
data class LockState(
    val enabled: Boolean = false,
    val pinConfigured: Boolean = false,
    val unlocked: Boolean = true,
    val failedAttempts: Int = 0,
    val lockedOutUntil: Long = 0L,
)
