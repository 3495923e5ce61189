package com.beldarex.mesh

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.beldarex.mesh.permissions.PermissionCoordinator
import com.beldarex.mesh.security.AppLockManager
import com.beldarex.mesh.service.MeshForegroundService
import com.beldarex.mesh.ui.ChannelChatDestination
import com.beldarex.mesh.ui.ChannelsDestination
import com.beldarex.mesh.ui.ChatDestination
import com.beldarex.mesh.ui.DiagnosticsDestination
import com.beldarex.mesh.ui.PairingDestination
import com.beldarex.mesh.ui.PeersDestination
import com.beldarex.mesh.ui.SearchDestination
import com.beldarex.mesh.ui.SettingsDestination
import com.beldarex.mesh.ui.lock.LockGate
import com.beldarex.mesh.ui.screens.CallScreen
import com.beldarex.mesh.ui.screens.ChatsScreen
import com.beldarex.mesh.ui.theme.MeshTheme
import com.beldarex.mesh.ui.viewmodel.MeshViewModel
import com.beldarex.mesh.voice.CallPhase

/**
 * The app's one screen host: asks for the runtime permissions the radios, camera, microphone and
 * notifications need, starts the mesh service, and shows the tabs behind the app lock.
 */
class MainActivity : FragmentActivity() {

    private val viewModel: MeshViewModel by viewModels()

    /** The service starts once the permission answer is in, granted or not: radios left without one stay off. */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            MeshForegroundService.startBestEffort(this)
        }

    /** The tabs' navigation while the app is unlocked, null before; tests read the route from it. */
    internal var navController: NavHostController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-creation (a turned phone) keeps the intent that started the app: its request was routed already.
        if (savedInstanceState == null) LaunchRequest.publish(LaunchRequest.from(intent))

        val missing = PermissionCoordinator.missingRuntimePermissions(this)
        if (missing.isEmpty()) {
            MeshForegroundService.startBestEffort(this)
        } else {
            permissionRequest.launch(missing.toTypedArray())
        }

        setContent {
            MeshTheme {
                LockGate(AppLockManager.get(this)) {
                    MeshApp(viewModel, rememberNavController().also { navController = it })
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LaunchRequest.publish(LaunchRequest.from(intent))
    }

    /** Out of sight (not merely turning): the app locks, and needs the code again on return. */
    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) AppLockManager.get(this).lock()
    }
}

/** One bottom tab: its route, label and icon. */
private class Tab(val route: String, val label: String, val icon: ImageVector)

private val TABS = listOf(
    Tab("chats", "Chats", Icons.Filled.Email),
    Tab("peers", "Peers", Icons.Filled.Person),
    Tab("channels", "Channels", Icons.AutoMirrored.Filled.List),
    Tab("pairing", "Pair", Icons.Filled.Share),
)

/**
 * The tabs and every route of the app, with the call screen laid over them while a call is on.
 * Pending [LaunchRequest]s are routed here, once the app is unlocked.
 */
@Composable
private fun MeshApp(viewModel: MeshViewModel, navController: NavHostController) {
    val selectedTab = remember { mutableStateOf(0) }
    val totalUnread by viewModel.totalUnread.collectAsStateWithLifecycle()
    val call by viewModel.callState.collectAsStateWithLifecycle()
    val request by LaunchRequest.current.collectAsStateWithLifecycle()

    LaunchedEffect(request) {
        val pending = request ?: return@LaunchedEffect
        when (pending) {
            is LaunchRequest.Chat -> navController.openTab(selectedTab, 0, "chat/${pending.peerId}")
            is LaunchRequest.Channel -> navController.openTab(selectedTab, 2, "channel/${pending.channelId}")
            LaunchRequest.Requests -> navController.openTab(selectedTab, 1, "peers")
            // A link that isn't a valid code, or is our own, is dropped.
            is LaunchRequest.PairLink -> viewModel.pairWith(pending.raw)?.let { peerId ->
                navController.openTab(selectedTab, 0, "chat/$peerId")
            }
        }
        LaunchRequest.consume(pending)
    }

    val channels = remember { ChannelsDestination(viewModel, navController) }
    val pairing = remember { PairingDestination(viewModel, navController, selectedTab) }
    val search = remember { SearchDestination(viewModel, navController) }
    val diagnostics = remember { DiagnosticsDestination(viewModel) }
    val chat = remember { ChatDestination(viewModel) }
    val channelChat = remember { ChannelChatDestination(viewModel, navController) }
    val peers = remember { PeersDestination(viewModel, navController) }
    val settings = remember { SettingsDestination(viewModel, navController) }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    TABS.forEachIndexed { index, tab ->
                        NavigationBarItem(
                            selected = selectedTab.value == index,
                            onClick = { navController.openTab(selectedTab, index, tab.route) },
                            label = { Text(tab.label) },
                            icon = {
                                BadgedBox(badge = {
                                    if (index == 0 && totalUnread > 0) Badge { Text(totalUnread.toString()) }
                                }) { Icon(tab.icon, contentDescription = tab.label) }
                            },
                        )
                    }
                }
            },
        ) { padding ->
            NavHost(navController, startDestination = "chats", modifier = Modifier.padding(padding)) {
                composable("chats") {
                    ChatsScreen(
                        viewModel,
                        onOpenChat = { navController.navigate("chat/$it") },
                        onOpenChannel = { navController.navigate("channel/$it") },
                        onOpenSettings = { navController.navigate("settings") },
                    )
                }
                composable("channels") { channels(this, it) }
                composable("pairing") { pairing(this, it) }
                composable("search") { search(this, it) }
                composable("diagnostics") { diagnostics(this, it) }
                composable("chat/{peerId}") { chat(this, it) }
                composable("channel/{channelId}") { channelChat(this, it) }
                composable("peers") { peers(this, it) }
                composable("settings") { settings(this, it) }
            }
        }
        // Over the tabs for as long as a call is ringing, connecting, on, or just ended.
        if (call.phase != CallPhase.IDLE) CallScreen(viewModel)
    }
}

/** Selects tab [index] and opens [route] above the chats list, so Back returns to chats. */
private fun NavHostController.openTab(selectedTab: MutableState<Int>, index: Int, route: String) {
    selectedTab.value = index
    navigate(route) {
        popUpTo("chats")
        launchSingleTop = true
    }
}
