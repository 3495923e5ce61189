/*
 * Renders the app's lock screen. The typed code lives only in this composable's state; Unlock
 * hands it to the caller, and the caller's verdict comes back as [error] and [lockedOut] on the
 * next recomposition.
 */
package com.beldarex.mesh.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The app lock: the code, or biometrics when [biometricAvailable]. While [lockedOut] code entry is
 * refused. [onUnlockPin] receives the code as typed; the caller checks it and reports through [error].
 */
@Composable
fun LockScreen(
    biometricAvailable: Boolean,
    error: String?,
    lockedOut: Boolean,
    onUnlockPin: (String) -> Unit,
    onBiometric: () -> Unit,
) {
    // Starts empty each time the screen enters composition, and is reset after every Unlock press.
    var pin by remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("BeldaRex Mesh is locked", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(20.dp))
            // PinField drops non-digits before they reach pin, so onUnlockPin gets only digits, or
            // an empty string.
            PinField(pin, label = "Code") { pin = it }
            // The spacer sits inside the let, so a null error leaves no gap.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(20.dp))
            // An empty code is still passed on; rejecting it is up to the caller. While lockedOut,
            // the field stays editable but the code can't be submitted.
            Button(
                onClick = {
                    onUnlockPin(pin)
                    // Cleared after every try, so a wrong code is not left to edit.
                    pin = ""
                },
                enabled = !lockedOut,
            ) { Text("Unlock") }
            // lockedOut doesn't disable this button.
            if (biometricAvailable) {
                OutlinedButton(onClick = onBiometric) { Text("Use biometrics") }
            }
        }
    }
}
