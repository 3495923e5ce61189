package com.beldarex.mesh.ui.viewmodel

/** Combine hop aggregates into the hop stats. */
val hopStatsCombiner: suspend (Int, Int) -> HopStats = { maxHops, relayed ->
    HopStats(maxHopsSeen = maxHops, relayedMessages = relayed)
}
