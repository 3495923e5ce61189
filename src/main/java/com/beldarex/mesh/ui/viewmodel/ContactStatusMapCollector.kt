/*
 * Maps upstream contact entities to their ContactStatus values for collectors.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.data.ContactEntity
import com.beldarex.mesh.model.ContactStatus
import kotlinx.coroutines.flow.FlowCollector

class ContactStatusMapCollector<T>(
    private val downstream: FlowCollector<ContactStatus?>,
    private val viewModel: MeshViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null entity yields null. A status string that matches no enum constant makes valueOf
        // throw, and runCatching turns that into null instead of failing the flow.
        val entity = value as ContactEntity?
        val status =
            entity
                ?.let { e ->
                    runCatching { ContactStatus.valueOf(e.status) }.getOrNull()
                }
        downstream.emit(status)
    }
}
