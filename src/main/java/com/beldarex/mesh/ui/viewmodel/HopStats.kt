package com.beldarex.mesh.ui.viewmodel

/**
 * Hop reach and relay count of the stored messages: the longest relay path seen and how many
 * messages arrived relayed. Both are 0 while nothing relayed has been stored.
 */
data class HopStats(
    val maxHopsSeen: Int = 0,
    val relayedMessages: Int = 0,
)
