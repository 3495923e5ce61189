/*
 * Suspending invoke that returns its Boolean argument unchanged.
 */
package com.beldarex.mesh.ui

internal class BooleanPassThrough() {
    suspend operator fun invoke(value: Boolean): Boolean = value
}
