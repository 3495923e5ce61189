/*
 * Maps a flow of on/off states to the protocol's transport type, with null standing for off.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.transport.TransportProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TransportTypeFlow(
    private val upstream: Flow<Boolean>,
    private val protocol: TransportProtocol,
) : Flow<TransportType?> {

    override suspend fun collect(collector: FlowCollector<TransportType?>) {
        // Emits once per upstream value: true yields protocol.type and false yields null, so
        // repeated values repeat the output.
        upstream.collect { active ->
            collector.emit(if (active) protocol.type else null)
        }
    }
}
