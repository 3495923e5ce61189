package com.beldarex.mesh.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Thin wrapper over [BiometricPrompt] so the UI layer doesn't need to deal with
 * `BiometricPrompt` boilerplate directly. Availability is delegated to
 * [BiometricManager]; authentication also accepts the device credential
 * (PIN/pattern/password).
 */
object BiometricAuth {
    /** True if the device can authenticate as a user — biometrics *or* device credential. */
    fun isAvailable(context: Context): Boolean {
        val bm = BiometricManager.from(context)
        // Including DEVICE_CREDENTIAL makes this true on devices with a screen lock but no
        // enrolled biometrics.
        return bm.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /** True if biometric authentication is possible (separate from the fallback). */
    fun hasBiometrics(context: Context): Boolean {
        val bm = BiometricManager.from(context)
        return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Launches the system biometric prompt. [onResult] is invoked on the main thread
     * with the terminal result.
     */
    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onResult: (BiometricResult) -> Unit,
    ) {
        // Callbacks run on this executor, which is why onResult is documented as main-thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(
            activity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onResult(BiometricResult.SUCCESS)
                }
                override fun onAuthenticationFailed() { /* one bad sample — not terminal */ }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    val result = when (errorCode) {
                        // User cancellations become FAILED, kept apart from ERROR, which covers
                        // system-side failures.
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> BiometricResult.FAILED
                        BiometricPrompt.ERROR_HW_NOT_PRESENT,
                        BiometricPrompt.ERROR_NO_BIOMETRICS,
                        BiometricPrompt.ERROR_HW_UNAVAILABLE -> BiometricResult.UNAVAILABLE
                        else -> BiometricResult.ERROR
                    }
                    // Errors end the prompt, so onResult is reached once, either from here or from
                    // onAuthenticationSucceeded.
                    onResult(result)
                }
            },
        )
        // These are the same authenticators as isAvailable, so the prompt offers what that check
        // reported. With DEVICE_CREDENTIAL allowed, no negative button text may be set.
        val flags = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(flags)
            .build()
        prompt.authenticate(promptInfo)
    }
}
