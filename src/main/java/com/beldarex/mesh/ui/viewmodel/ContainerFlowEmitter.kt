package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.di.MeshServiceHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emits the flow picked from the service container when [enabled] and the container exists;
 * otherwise, or if [pick] returns null, emits [initial].
 */
internal suspend fun <R> FlowCollector<R>.emitContainerFlow(
    enabled: Boolean,
    pick: (AppContainer) -> Flow<R>?,
    initial: R,
) {
    // Read once per collection; a container set later needs a new collection.
    val container = if (enabled) MeshServiceHolder.appContainer else null
    // A null container or a null pick falls back to initial.
    val flow = container?.let(pick) ?: flowOf(initial)
    emitAll(flow)
}
