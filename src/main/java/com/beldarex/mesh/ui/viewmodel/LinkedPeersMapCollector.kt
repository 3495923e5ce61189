/*
 * Ignores the content of each upstream value and emits the Linked outcome once per value received.
 */
package com.beldarex.mesh.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class LinkedPeersMapCollector<T>(
    private val downstream: FlowCollector<MeshViewModel.ConnectOutcome.Linked>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(MeshViewModel.ConnectOutcome.Linked)
    }
}
