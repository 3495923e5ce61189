package com.beldarex.mesh.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class ContactStatusMapCollector<T>(
    private val downstream: FlowCollector<com.beldarex.mesh.model.ContactStatus?>,
    private val viewModel: MeshViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val entity = (value as com.beldarex.mesh.data.ContactEntity?)
        // A missing contact and a status string that names no ContactStatus constant both emit
        // null.
        val status =
            entity
                ?.let { e ->
                    runCatching { com.beldarex.mesh.model.ContactStatus.valueOf(e.status) }.getOrNull()
                }
        downstream.emit(status)
    }
}
