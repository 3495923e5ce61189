/*
 * Forwards a connect failure downstream only when its peer id matches the given one.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.transport.TransportManager

import kotlinx.coroutines.flow.FlowCollector

class ConnectFailureFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val peerId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // This is an exact string comparison, so failures for other peers are dropped.
        if ((value as TransportManager.ConnectFailure).peerId == peerId) {
            downstream.emit(value)
        }
    }
}
