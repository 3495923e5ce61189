/*
 * Passes along upstream peer sets only when a link condition holds, and drops the rest.
 */
package com.beldarex.mesh.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LinkedPeersFilterFlow(
    private val upstream: Flow<Set<String>>,
    private val linkedBefore: Set<String>,
    private val peerId: String,
) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // A set passes if it has a peer missing from linkedBefore or contains peerId; with
        // linkedBefore {a} and peerId b, {a} is dropped and {a,c} and {b} pass.
        upstream.collect { set ->
            val linkJustEstablished = (set - linkedBefore).isNotEmpty() ||
                set.contains(peerId)
            if (linkJustEstablished) {
                collector.emit(set)
            }
        }
    }
}
