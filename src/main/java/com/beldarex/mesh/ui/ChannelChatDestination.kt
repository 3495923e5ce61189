package com.beldarex.mesh.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldarex.mesh.ui.screens.ChannelChatScreen
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

/**
 * The "channel/{channelId}" destination. Leaving the channel goes back to where it was opened from.
 */
internal class ChannelChatDestination(
    private val viewModel: MeshViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The explicit () -> Unit type drops the Boolean that popBackStack returns.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // Without a "channelId" argument nothing is composed.
        entry.arguments?.getString("channelId")?.let { channelId ->
            ChannelChatScreen(viewModel, channelId, onBack)
        }
    }
}
