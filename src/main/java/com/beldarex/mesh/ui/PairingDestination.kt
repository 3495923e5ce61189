/*
 * Shows the pairing screen and, once a peer is paired, sets the shared tab index to 0 and opens
 * that peer's chat.
 */
package com.beldarex.mesh.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldarex.mesh.ui.screens.PairingScreen
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

internal class PairingDestination(
    private val viewModel: MeshViewModel,
    private val navController: NavHostController,
    private val selectedTab: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onPeerPaired = remember(navController) {
            { peerId: String ->
                selectedTab.value = 0
                navController.navigate("chat/$peerId") {
                    // Pops entries above "chats" but keeps "chats" itself when it is on the back
                    // stack, so back from the new chat lands there.
                    popUpTo("chats")
                }
            }
        }
        PairingScreen(viewModel, onPeerPaired)
    }
}
