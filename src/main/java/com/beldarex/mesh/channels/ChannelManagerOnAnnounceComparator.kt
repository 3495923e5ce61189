package com.beldarex.mesh.channels

/** Orders discovered channels by name. */
class ChannelManagerOnAnnounceComparator<T> : Comparator<DiscoveredChannel> {
    override fun compare(a: DiscoveredChannel, b: DiscoveredChannel): Int {
        var result = compareValues(a.name, b.name)
        return result
    }
}
