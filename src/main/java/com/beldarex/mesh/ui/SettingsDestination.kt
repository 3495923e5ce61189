/*
 * Shows the settings screen and gives it callbacks that push the fixed "search" and "diagnostics"
 * routes onto the navController's back stack.
 */
package com.beldarex.mesh.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldarex.mesh.ui.screens.SettingsScreen
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

internal class SettingsDestination(
    private val viewModel: MeshViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both callbacks are remembered on navController, so they keep their identity across
        // recompositions and are rebuilt only when a different controller is passed.
        val onSearchClick = remember(navController) {
            { navController.navigate("search") }
        }
        val onDiagnosticsClick = remember(navController) {
            { navController.navigate("diagnostics") }
        }
        SettingsScreen(viewModel, onSearchClick, onDiagnosticsClick)
    }
}
