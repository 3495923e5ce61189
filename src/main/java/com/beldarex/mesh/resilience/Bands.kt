package com.beldarex.mesh.resilience

/**
 * Pure mapping from a channel center frequency (MHz) to a [Band].
 *
 * Frequency (not channel number) is used because channel numbers repeat
 * across bands.
 */
object Bands {

    /**
     * The ranges are inclusive and meet at 5925: 5924 maps to GHZ_5 and 5925 to GHZ_6.
     */
    private val GHZ_2_4_RANGE = 2400..2500
    private val GHZ_5_RANGE = 4900..5924
    private val GHZ_6_RANGE = 5925..7125

    /** Classify [frequencyMhz], or [Band.UNKNOWN] if it falls outside known bands. */
    fun fromFrequencyMhz(frequencyMhz: Int): Band = when {
        // Zero or negative frequencies give UNKNOWN, as do the gaps between ranges, such as
        // 2501..4899.
        frequencyMhz <= 0 -> Band.UNKNOWN
        frequencyMhz in GHZ_2_4_RANGE -> Band.GHZ_2_4
        frequencyMhz in GHZ_6_RANGE -> Band.GHZ_6
        frequencyMhz in GHZ_5_RANGE -> Band.GHZ_5
        else -> Band.UNKNOWN
    }

    /**
     * Whether a link at [frequencyMhz] should be steered off onto another band.
     * True only when it is currently squeezed into the crowded 2.4 GHz band; a
     * link already on 5/6 GHz (or an unknown band) has nowhere better to go.
     */
    fun shouldTryToEscape(frequencyMhz: Int): Boolean =
        fromFrequencyMhz(frequencyMhz).isCrowded
}
