package com.beldarex.mesh.resilience

/**
 * Pure RSSI → signal-strength bars mapping on a 0..4 bar scale:
 *
 * | bars | RSSI        |
 * |------|-------------|
 * |  4   | >= -60 dBm  |
 * |  3   | >= -70 dBm  |
 * |  2   | >= -80 dBm  |
 * |  1   | < -80 dBm   |
 * |  0   | null        |
 */
object SignalBars {

    /** Maximum displayable bars. */
    const val MAX_BARS = 4

    private const val BAR_4_DBM = -60
    private const val BAR_3_DBM = -70
    private const val BAR_2_DBM = -80

    /** Bar count 0..[MAX_BARS] for [rssi], or 0 when there is no reading. */
    fun fromRssi(rssi: Int?): Int = when {
        // Only a missing reading gives 0. Any reading, however weak, shows at least 1 bar.
        rssi == null -> 0
        rssi >= BAR_4_DBM -> 4
        rssi >= BAR_3_DBM -> 3
        rssi >= BAR_2_DBM -> 2
        else -> 1
    }

    /** Block glyph string for [rssi], e.g. `"▁▃▅▇"` for 4 bars. */
    fun glyph(rssi: Int?): String {
        val filled = fromRssi(rssi)
        val blocks = "\u2581\u2583\u2585\u2587"
        // Padding keeps the glyph at MAX_BARS characters. For example, -75 dBm gives 3 blocks plus
        // one '·', and null gives "····".
        return blocks.take(filled).padEnd(MAX_BARS, '·')
    }
}
