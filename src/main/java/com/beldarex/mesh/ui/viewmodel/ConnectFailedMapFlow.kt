/*
 * Wraps a flow of connect failures so that collecting it yields Failed outcomes instead.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.transport.TransportManager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectFailedMapFlow(
    private val upstream: Flow<TransportManager.ConnectFailure>,
) : Flow<MeshViewModel.ConnectOutcome.Failed> {
    override suspend fun collect(collector: FlowCollector<MeshViewModel.ConnectOutcome.Failed>) {
        // Each collect call builds its own mapping collector around the caller's collector.
        upstream.collect(ConnectFailedMapCollector(collector))
    }
}
