/*
 * Exposes an untyped upstream flow as nullable ContactStatus values. Upstream items must be
 * ContactEntity or null, because the collector casts them.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.model.ContactStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactStatusMapFlow(
    private val upstream: Flow<*>,
    private val viewModel: MeshViewModel,
) : Flow<ContactStatus?> {
    override suspend fun collect(collector: FlowCollector<ContactStatus?>) {
        upstream.collect(ContactStatusMapCollector(collector, viewModel))
    }
}
