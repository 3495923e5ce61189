package com.beldarex.mesh.ui.lock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.security.AppLockManager
import com.beldarex.mesh.security.BiometricAuth
import com.beldarex.mesh.security.BiometricResult
import kotlinx.coroutines.delay

/**
 * Root-level app lock gate. Wrap your normal UI with this composable.
 *
 * State machine:
 *  1. PIN not configured, not skipped -> optional set-PIN screen (can skip).
 *  2. Lock enabled and not unlocked -> lock screen.
 *  3. Otherwise -> render [content].
 */
@Composable
fun LockGate(
    lockManager: AppLockManager,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    // Recomposes whenever the manager's state flow emits, while the lifecycle is at least started,
    // so each branch below follows the latest pinConfigured, enabled, unlocked and lockedOutUntil
    // values.
    val state by lockManager.state.collectAsStateWithLifecycle()

    // Held only through remember, so skipping setup lasts for this composition and is not saved
    // anywhere.
    var setupSkipped by remember { mutableStateOf(false) }
    var setupError by remember { mutableStateOf<String?>(null) }
    var unlockError by remember { mutableStateOf<String?>(null) }

    // A context that is not a FragmentActivity gives a null activity, so biometrics count as
    // unavailable and the biometric callback does nothing.
    val biometricAvailable = activity != null && BiometricAuth.isAvailable(context)

    // Branch order matters: an unconfigured, unskipped PIN shows setup even when the lock is
    // enabled.
    when {
        !state.pinConfigured && !setupSkipped -> {
            val minLength = lockManager.pinStore.minLength
            SetPinScreen(
                minLength = minLength,
                error = setupError,
                onPinSet = { pin ->
                    if (pin.length < lockManager.pinStore.minLength) {
                        setupError = "Code must be at least ${lockManager.pinStore.minLength} digits"
                    } else {
                        // Once the state reports pinConfigured, the first branch stops matching
                        // and the gate moves to the lock or the content.
                        lockManager.configure(pin.toCharArray())
                        setupError = null
                    }
                },
                onSkip = { setupSkipped = true },
            )
        }

        // Locked when the app lock is enabled and not yet unlocked.
        state.enabled && !state.unlocked -> {
            // Read while this branch composes; the effect composes it again when the lock-out ends.
            var lockOutEnded by remember { mutableStateOf(0L) }
            LaunchedEffect(state.lockedOutUntil) {
                // With lockedOutUntil 5000 ms ahead this waits five seconds; a time already past
                // gives a non-positive delay, which returns at once.
                delay(state.lockedOutUntil - System.currentTimeMillis())
                lockOutEnded = state.lockedOutUntil
            }
            // Stays true only while the manager reports a lock-out and the effect has not yet
            // marked this lockedOutUntil as ended.
            val lockedOut = lockManager.isLockedOut() && lockOutEnded != state.lockedOutUntil
            LockScreen(
                biometricAvailable = biometricAvailable,
                error = unlockError,
                lockedOut = lockedOut,
                onUnlockPin = { pin ->
                    val ok = lockManager.verifyPin(pin.toCharArray())
                    if (ok) {
                        unlockError = null
                    } else {
                        // Lock-out is checked after the failed attempt, so the attempt that
                        // triggers it already shows the lock-out message.
                        unlockError = if (lockManager.isLockedOut()) {
                            "Too many attempts. Try again in a moment."
                        } else {
                            "Incorrect code"
                        }
                    }
                },
                onBiometric = {
                    if (activity != null) {
                        BiometricAuth.authenticate(
                            activity = activity,
                            title = "Unlock BeldaRex Mesh",
                            subtitle = "Use fingerprint, face or device PIN",
                        ) { result ->
                            when (result) {
                                // Only SUCCESS unlocks; after unlock the state should report
                                // unlocked and the gate renders content.
                                BiometricResult.SUCCESS -> {
                                    unlockError = null
                                    lockManager.unlock()
                                }
                                BiometricResult.UNAVAILABLE -> {
                                    unlockError = "Biometrics unavailable — enter your code"
                                }
                                else -> Unit
                            }
                        }
                    }
                },
            )
        }

        else -> content()
    }
}
