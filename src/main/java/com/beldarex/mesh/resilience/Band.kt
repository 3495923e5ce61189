package com.beldarex.mesh.resilience

/**
 * Radio band a Wi-Fi link is currently using, derived from its channel frequency.
 *
 * `2.4 GHz` is treated as the crowded band; `5`/`6 GHz` are not, so a link
 * on 2.4 GHz is a candidate for moving to another band.
 */
enum class Band {
    GHZ_2_4,
    GHZ_5,
    GHZ_6,
    /**
     * UNKNOWN is not crowded, so a link whose band was not classified is never steered.
     */
    UNKNOWN,
    ;

    /** True when a link on this band is sitting in the interference-prone spectrum. */
    val isCrowded: Boolean get() = this == GHZ_2_4
}
