/*
 * Renders the channels screen for a back stack entry and turns a channel selection into navigation
 * to the "channel/<id>" route.
 */
package com.beldarex.mesh.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldarex.mesh.ui.screens.ChannelsScreen
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

internal class ChannelsDestination(
    private val viewModel: MeshViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController so recompositions reuse the same callback; selecting channel "7"
        // navigates to "channel/7".
        val onChannelSelected = remember(navController) {
            { channelId: String -> navController.navigate("channel/$channelId") }
        }
        ChannelsScreen(viewModel, onChannelSelected)
    }
}
