package com.beldarex.mesh.model

/**
 * What sort of peer we think we're looking at.
 *
 * The point of this enum is to keep printers and other peripherals apart
 * from chattable mesh nodes.
 */
enum class DeviceKind {
    /** Looks like a peer of ours. Goes in the chattable list. */
    MESH_NODE,

    /** Confirmed printer. */
    PERIPHERAL_PRINTER,

    /** Confirmed peripheral of some other sort. */
    PERIPHERAL_OTHER,

    /** Not classified yet. */
    UNKNOWN;

    /** True for statuses that should appear in the strict "Chattable" list. */
    val isChattable: Boolean get() = this == MESH_NODE

    /** True for statuses that should only show in the "Devices" bucket. */
    val isDeviceBucket: Boolean get() = this != MESH_NODE

    /** True for statuses we are sure aren't mesh peers. */
    val isDefinitelyNotChattable: Boolean
        get() = this == PERIPHERAL_PRINTER || this == PERIPHERAL_OTHER

    /**
     * Combine two evidence sources into one kind: the one with the lower
     * priority (MESH_NODE, then PERIPHERAL_PRINTER, PERIPHERAL_OTHER,
     * UNKNOWN) wins, and [a] wins ties.
     */
    companion object {
        /**
         * minBy keeps the first minimum, so [a] wins ties. Example: merge(UNKNOWN,
         * PERIPHERAL_PRINTER) gives PERIPHERAL_PRINTER, and MESH_NODE evidence beats any
         * peripheral verdict.
         */
        fun merge(a: DeviceKind, b: DeviceKind): DeviceKind =
            listOf(a, b).minBy { it.priority() }
        /**
         * This when has no else branch, so a new kind fails to compile until it is ranked here.
         */
        private fun DeviceKind.priority(): Int = when (this) {
            MESH_NODE -> 0
            PERIPHERAL_PRINTER -> 1
            PERIPHERAL_OTHER -> 2
            UNKNOWN -> 3
        }
    }
}
