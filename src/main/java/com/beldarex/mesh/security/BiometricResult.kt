package com.beldarex.mesh.security

/** Result of a biometric attempt, normalized away from BiometricPrompt types. */
enum class BiometricResult {
    /**
     * Only SUCCESS comes from onAuthenticationSucceeded; the rest map from error codes.
     */
    SUCCESS,      // authenticated
    FAILED,       // user cancelled or pressed the negative button
    UNAVAILABLE,  // hardware missing or unavailable / none enrolled
    ERROR,        // any other error: cancelled by the system, timed out, lockout, …
}
