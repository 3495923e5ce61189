/*
 * Turns a flow of linked peer id sets into Linked outcomes, one per emitted set, whichever peers
 * the set holds.
 */
package com.beldarex.mesh.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LinkedPeersMapFlow(
    private val upstream: Flow<Set<String>>,
) : Flow<MeshViewModel.ConnectOutcome.Linked> {
    override suspend fun collect(collector: FlowCollector<MeshViewModel.ConnectOutcome.Linked>) {
        upstream.collect(LinkedPeersMapCollector(collector))
    }
}
