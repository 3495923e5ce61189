/*
 * Merges several flows of nullable transport types into one flow of the active transports,
 * dropping nulls while keeping the array's order.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.model.TransportType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

private class ActiveTransportsFlow(
    private val flowArray: Array<Flow<TransportType?>>,
) : Flow<List<TransportType>> {

    override suspend fun collect(collector: FlowCollector<List<TransportType>>) {
        // No list is emitted until every source has emitted once; after that, any source's change
        // re-emits the latest values from all of them.
        combineTransform(*flowArray) { array ->
            emit(array.filterNotNull())
        }.collect(collector)
    }
}
