/*
 * Supplies a Comparator that sorts DiscoveredChannel values alphabetically by name.
 */
package com.beldarex.mesh.channels

/** Orders discovered channels by name. */
class ChannelManagerOnAnnounceComparator : Comparator<DiscoveredChannel> {
    override fun compare(a: DiscoveredChannel, b: DiscoveredChannel): Int {
        // String order is case-sensitive, so "Zeta" sorts before "alpha".
        return compareValues(a.name, b.name)
    }
}
