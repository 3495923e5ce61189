/*
 * Composes the diagnostics screen with the view model held by the instance, using the same invoke
 * signature as the other destination classes.
 */
package com.beldarex.mesh.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beldarex.mesh.ui.screens.DiagnosticsScreen
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

internal class DiagnosticsDestination(
    private val viewModel: MeshViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DiagnosticsScreen(viewModel)
    }
}
