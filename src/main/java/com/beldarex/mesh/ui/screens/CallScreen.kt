/*
 * Renders a full-screen call view from the view model's call state: the peer's name, a label for
 * the current phase, and buttons that depend on that phase. CallScreen collects callState, so each
 * new state recomposes the screen, and every button tap calls straight back into the view model.
 * InCallControls and phaseLabel are stateless helpers that receive values taken from that same
 * state. The screen itself holds no state of its own.
 */
package com.beldarex.mesh.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldarex.mesh.R
import com.beldarex.mesh.ui.viewmodel.MeshViewModel
import com.beldarex.mesh.voice.CallPhase

@Composable
fun CallScreen(viewModel: MeshViewModel) {
    // Collection pauses while the lifecycle is below STARTED, so the screen reads state only while
    // it is visible.
    val call by viewModel.callState.collectAsStateWithLifecycle()

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Falls back in order: the peer's name, then the first 10 characters of peerId (a
            // 32-character id shows 10), then a generic string when both are null.
            Text(
                text = call.peerName ?: call.peerId?.take(10) ?: stringResource(R.string.call_unknown),
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(8.dp))
            // The end reason's message reaches the label only in the ENDED phase, because
            // phaseLabel ignores it for every other phase.
            Text(
                text = phaseLabel(call.phase, call.endReason?.message),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(Modifier.height(28.dp))

            when (call.phase) {
                // An incoming ring is the only phase that offers both accept and reject.
                CallPhase.RINGING_IN -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Button(
                            onClick = { viewModel.acceptCall() },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                        ) {
                            Text(stringResource(R.string.action_accept))
                        }
                        OutlinedButton(onClick = { viewModel.rejectCall() }) {
                            Text(stringResource(R.string.action_reject))
                        }
                    }
                }
                // Outgoing ringing and connecting both hang up through endCall, the same call that
                // the active phase uses.
                CallPhase.RINGING_OUT,
                CallPhase.CONNECTING -> {
                    OutlinedButton(onClick = { viewModel.endCall() }) {
                        Text(stringResource(R.string.action_hang_up))
                    }
                }
                CallPhase.ACTIVE -> {
                    InCallControls(
                        muted = call.muted,
                        speakerOn = call.speakerOn,
                        onMute = { viewModel.toggleCallMute() },
                        onSpeaker = { viewModel.toggleCallSpeaker() },
                        onEnd = { viewModel.endCall() }
                    )
                }
                // An ended call stays on screen until the user taps this button, which runs
                // clearCall.
                CallPhase.ENDED -> {
                    Button(onClick = { viewModel.clearCall() }) {
                        Text(stringResource(R.string.call_back_to_chats))
                    }
                }
                // IDLE shows no buttons, and its label is an empty string.
                CallPhase.IDLE -> Unit
            }
        }
    }
}

/**
 * Emits a Row, a Spacer and a Button with no wrapper of its own, so they stack inside the caller's
 * centred Column. The mute and speaker labels name the action a tap would take: while muted, the
 * button reads unmute, and while the speaker is on, it reads earpiece.
 */
@Composable
private fun InCallControls(
    muted: Boolean,
    speakerOn: Boolean,
    onMute: () -> Unit,
    onSpeaker: () -> Unit,
    onEnd: () -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = onMute) {
            Text(stringResource(if (muted) R.string.call_unmute else R.string.call_mute))
        }
        OutlinedButton(onClick = onSpeaker) {
            Text(stringResource(if (speakerOn) R.string.call_earpiece else R.string.call_speaker))
        }
    }
    Spacer(Modifier.height(16.dp))
    // Hang-up uses the theme's error colour with white text, which sets it apart from the outlined
    // toggles above.
    Button(
        onClick = onEnd,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = Color.White
        )
    ) { Text(stringResource(R.string.action_hang_up)) }
}

/**
 * Written as a when expression over the enum, so it must cover every CallPhase. Adding a new phase
 * without a label here fails to compile. In the ENDED phase, the end reason's message replaces the
 * default text when that message is present.
 */
@Composable
private fun phaseLabel(phase: CallPhase, endMessage: String?): String = when (phase) {
    CallPhase.RINGING_OUT -> stringResource(R.string.call_ringing)
    CallPhase.RINGING_IN -> stringResource(R.string.call_incoming)
    CallPhase.CONNECTING -> stringResource(R.string.call_connecting)
    CallPhase.ACTIVE -> stringResource(R.string.call_active)
    CallPhase.ENDED -> endMessage ?: stringResource(R.string.call_ended)
    CallPhase.IDLE -> ""
}
