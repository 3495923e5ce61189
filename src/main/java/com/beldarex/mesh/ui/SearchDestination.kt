/*
 * Wires the search screen to navigation: picking a peer pushes "chat/<id>", picking a channel
 * pushes "channel/<id>", and back pops the current entry.
 */
package com.beldarex.mesh.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldarex.mesh.ui.screens.SearchScreen
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

internal class SearchDestination(
    private val viewModel: MeshViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each callback is keyed on navController, so it keeps its identity across recompositions
        // until the controller changes.
        val onPeerSelected = remember(navController) {
            { peerId: String -> navController.navigate("chat/$peerId") }
        }
        val onChannelSelected = remember(navController) {
            { channelId: String -> navController.navigate("channel/$channelId") }
        }
        // The explicit () -> Unit type drops the Boolean that popBackStack returns, so the lambda
        // fits a Unit-returning callback.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        SearchScreen(viewModel, onPeerSelected, onChannelSelected, onBack)
    }
}
