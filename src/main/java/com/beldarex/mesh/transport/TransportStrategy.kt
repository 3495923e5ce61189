package com.beldarex.mesh.transport

/**
 * Which radios the mesh is allowed to use.
 *
 * Every strategy keeps Bluetooth on; they differ in whether Wi-Fi Aware and
 * Wi-Fi Direct are allowed as well.
 */
enum class TransportStrategy {

    /** Bluetooth only. */
    LOW_POWER,

    /** Bluetooth plus Wi-Fi Aware. */
    BALANCED,

    /** Bluetooth, Wi-Fi Aware and Wi-Fi Direct. */
    MAX_PERFORMANCE,

    /** Everything on. */
    EMERGENCY;

    /** Wi-Fi Direct is allowed to run. */
    val usesWifiDirect: Boolean
        get() = this == MAX_PERFORMANCE || this == EMERGENCY

    /** Wi-Fi Aware discovery is allowed to run; off only in LOW_POWER. */
    val usesWifiAware: Boolean
        get() = this != LOW_POWER

    /** Bluetooth discovery is allowed to run; true for every strategy. */
    val usesBle: Boolean
        get() = true

    /** Short label for the settings picker. */
    val label: String
        get() = when (this) {
            // Display only: StrategyPreferences stores the constant's name, so labels and
            // descriptions can change without affecting saved choices.
            LOW_POWER -> "🔋 Low power"
            BALANCED -> "⚖️ Balanced"
            MAX_PERFORMANCE -> "⚡ Performance"
            EMERGENCY -> "🆘 Emergency"
        }

    /** One line on what each mode trades off. */
    val description: String
        get() = when (this) {
            // These lines promise radio behaviour; keep them in step with usesWifiDirect and
            // usesWifiAware whenever either changes.
            LOW_POWER -> "Bluetooth only. Lowest battery use; no Wi-Fi Direct, so no voice calls."
            BALANCED -> "Discovery on the radios you allow above; the everyday setting."
            MAX_PERFORMANCE -> "Wi-Fi Direct on for large transfers and voice calls. Heavier on battery."
            EMERGENCY -> "Everything on, scanning hardest — for SOS and disaster use."
        }
}
