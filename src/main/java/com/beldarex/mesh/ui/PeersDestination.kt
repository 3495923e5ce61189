/*
 * Shows the peers screen and maps a selected peer id to navigation to its "chat/<id>" route.
 */
package com.beldarex.mesh.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldarex.mesh.ui.screens.PeersScreen
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

internal class PeersDestination(
    private val viewModel: MeshViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per navController so recompositions pass the screen the same callback;
        // picking peer "a1" navigates to "chat/a1".
        val onPeerSelected = remember(navController) {
            { peerId: String -> navController.navigate("chat/$peerId") }
        }
        PeersScreen(viewModel, onPeerSelected)
    }
}
