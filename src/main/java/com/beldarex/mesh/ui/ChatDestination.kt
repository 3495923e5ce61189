/*
 * Shows the chat screen for the peer id carried in the back stack entry's arguments.
 */
package com.beldarex.mesh.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.beldarex.mesh.ui.screens.ChatScreen
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

internal class ChatDestination(private val viewModel: MeshViewModel) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the entry has no arguments or no "peerId" string, nothing is composed.
        entry.arguments?.getString("peerId")?.let { peerId ->
            ChatScreen(viewModel, peerId)
        }
    }
}
