package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.transport.TransportManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge

internal class ConnectToPeerOutcome(
    private val manager: TransportManager,
    private val linkedBefore: Set<String>,
    private val peerId: String,
) {
    // Settles on whichever comes first: the peer showing up as linked, or a connect failure for it.
    suspend operator fun invoke(scope: CoroutineScope): MeshViewModel.ConnectOutcome {
        val results: List<Flow<MeshViewModel.ConnectOutcome>> =
            listOf(
                LinkedPeersMapFlow(LinkedPeersFilterFlow(manager.linkedPeers, linkedBefore, peerId)),
                ConnectFailedMapFlow(ConnectFailureFilterFlow(manager.connectFailures, peerId)),
            )
        // first() cancels both sources once either emits, so a later link or failure is ignored.
        // It suspends indefinitely if neither ever emits.
        return results.merge().first()
    }
}
