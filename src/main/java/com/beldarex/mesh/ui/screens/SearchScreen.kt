/*
 * Searches stored messages from every chat and channel as the user types, then shows a status line
 * and one tappable row per hit. The query, the results and a searching flag live in remembered
 * state. An effect keyed on the query reruns on each edit, and only a query left unchanged for the
 * debounce pause reaches viewModel.searchMessages. Each row works out where to go from the
 * message's channelId, or else from whichever party is not the local user.
 */
package com.beldarex.mesh.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.search.SearchQuery
import com.beldarex.mesh.ui.viewmodel.MeshViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Quiet time in milliseconds after the last edit before the search runs.
 */
private const val DEBOUNCE_MS = 250L

/**
 * Local message search across all chats and channels. Debounced; tapping a
 * result jumps to its conversation/channel.
 */
@Composable
fun SearchScreen(
    viewModel: MeshViewModel,
    onOpenChat: (peerId: String) -> Unit,
    onOpenChannel: (channelId: String) -> Unit,
    onBack: () -> Unit
) {
    // Read once per composition from the identity's current value, and passed to each row to
    // decide which party is the other one.
    val myId = viewModel.localIdentity.value.peerId
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<MessageEntity>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }

    // Debounced search: wait for typing to pause, then query the view model.
    LaunchedEffect(query) {
        // Unusable queries clear old results at once, with no wait, so stale hits never sit under
        // the hint text.
        if (!SearchQuery.isUsable(query)) {
            results = emptyList()
            searching = false
            return@LaunchedEffect
        }
        // This is set before the delay, so the status reads "Searching…" for the whole pause and
        // not "No messages match."
        searching = true
        // A new query cancels this block while it waits here, so an earlier query's results are
        // never written over a newer one.
        delay(DEBOUNCE_MS)
        results = viewModel.searchMessages(query)
        searching = false
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Search", style = MaterialTheme.typography.titleMedium)
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            placeholder = { Text("Search all chats + channels") },
            singleLine = true
        )

        // The state is captured once, so the status count and the list show the same results.
        val hits = results
        // Branch order matters: while a search is pending the results may still be empty, and
        // checking searching first keeps that from reading as zero matches.
        val status = when {
            !SearchQuery.isUsable(query) -> "Type at least 2 characters."
            searching -> "Searching…"
            hits.isEmpty() -> "No messages match."
            else -> "${hits.size} match(es), newest first."
        }
        Text(
            status,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        HorizontalDivider()

        LazyColumn(Modifier.fillMaxSize()) {
            items(hits) { msg ->
                SearchResultRow(msg, myId, onOpenChat, onOpenChannel)
            }
        }
    }
}

@Composable
private fun SearchResultRow(
    msg: MessageEntity,
    myId: String,
    onOpenChat: (String) -> Unit,
    onOpenChannel: (String) -> Unit
) {
    val channelId = msg.channelId
    // For a message the local user sent, the other party is the recipient. For a received one it
    // is the sender.
    val peerId = if (msg.senderId == myId) msg.recipientId else msg.senderId
    // A channel takes precedence over a peer. Rows with neither are labelled broadcast.
    val where = when {
        channelId != null -> "channel"
        // Only the first eight characters of the peer id are shown.
        peerId != null -> "with ${peerId.take(8)}"
        else -> "broadcast"
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clickable {
                // This follows the same precedence as the label. Tapping a broadcast row does
                // nothing.
                when {
                    channelId != null -> onOpenChannel(channelId)
                    peerId != null -> onOpenChat(peerId)
                    else -> {}
                }
            }
            .padding(16.dp)
    ) {
        // Messages with a blank body are shown as "(attachment)".
        Text(
            if (msg.body.isBlank()) "(attachment)" else msg.body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            "$where · ${formatTimestamp(msg.timestamp)}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    HorizontalDivider()
}

/**
 * A new formatter is built on each call, using the default locale and time zone. The pattern has
 * no year.
 */
private fun formatTimestamp(epochMillis: Long): String =
    SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(epochMillis))
