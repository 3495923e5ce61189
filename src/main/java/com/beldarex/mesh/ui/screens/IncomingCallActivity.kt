/*
 * Shows the incoming-call prompt above the lock screen and turns the screen on. The activity reads
 * the caller's name from its launch intent and hands it, together with its own finish, to a
 * Compose prompt. Pressing the prompt's button ends the activity.
 */
package com.beldarex.mesh.ui.screens

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldarex.mesh.service.MeshNotifications
import com.beldarex.mesh.ui.theme.MeshTheme

/**
 * The screen the incoming-call notification opens, over the lock screen. The caller's name comes
 * in [MeshNotifications.EXTRA_CALL_PEER_NAME]; dismissing it closes the screen.
 */
class IncomingCallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist only from API 27. Older releases get the
        // same effect from the window flags in the else branch, which are deprecated, hence the
        // suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // A missing extra, or one that is not a String, yields null, so the screen falls back to
        // "Unknown" and always has a name to show.
        val peerName = intent.getStringExtra(MeshNotifications.EXTRA_CALL_PEER_NAME) ?: "Unknown"
        // onDismiss is a reference to finish, so Dismiss only closes this activity and has no
        // other effect from this screen.
        setContent { MeshTheme { IncomingCallContent(peerName, onDismiss = ::finish) } }
    }
}

/**
 * Full-screen incoming mesh call prompt showing the caller's name and a dismiss button.
 */
@Composable
private fun IncomingCallContent(peerName: String, onDismiss: () -> Unit) {
    // The column fills the window and centres its three children on both axes, with 32dp kept
    // clear at every edge.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Incoming mesh call", style = MaterialTheme.typography.titleMedium)
        // The name uses a larger style than the title, and its vertical padding separates it from
        // the title above and the button below.
        Text(peerName, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(vertical = 16.dp))
        Button(onClick = onDismiss) { Text("Dismiss") }
    }
}
