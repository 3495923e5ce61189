/*
 * Limits a flow of connect failures to one peer id, so failures for other peers never reach the
 * caller.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.transport.TransportManager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectFailureFilterFlow(
    private val upstream: Flow<TransportManager.ConnectFailure>,
    private val peerId: String,
) : Flow<TransportManager.ConnectFailure> {
    override suspend fun collect(collector: FlowCollector<TransportManager.ConnectFailure>) {
        // Upstream is collected anew on every collect call.
        upstream.collect(ConnectFailureFilterCollector(collector, peerId))
    }
}
