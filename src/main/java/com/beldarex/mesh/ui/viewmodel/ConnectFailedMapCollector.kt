/*
 * Maps each upstream connect failure to a Failed outcome that carries the same reason.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.transport.TransportManager

import kotlinx.coroutines.flow.FlowCollector

class ConnectFailedMapCollector<T>(
    private val downstream: FlowCollector<MeshViewModel.ConnectOutcome.Failed>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast assumes every upstream value is a ConnectFailure.
        val failure = value as TransportManager.ConnectFailure
        downstream.emit(MeshViewModel.ConnectOutcome.Failed(failure.reason))
    }
}
