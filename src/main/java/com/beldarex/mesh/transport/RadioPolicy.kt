package com.beldarex.mesh.transport

import com.beldarex.mesh.model.TransportType

/**
 * Folds the user's [RadioPreference] and the power posture into the concrete radio set to start.
 *
 *   * Posture: under [TransportStrategy.LOW_POWER] with usable BLE, the set is narrowed to BLE
 *     where the preference allows it; if the intersection is empty the preference is kept.
 *   * Inventory: when BLE is unusable ([bleUsable] `false`) and the preference allows Wi-Fi
 *     Direct, Wi-Fi Direct is added as the fallback.
 */
object RadioPolicy {

    /**
     * [bleUsable] is `false` when BLE cannot be used on this device. [wifiDirectBlocked] removes
     * Wi-Fi Direct and Wi-Fi Aware from the result.
     */
    fun enabledTransports(
        strategy: TransportStrategy,
        pref: RadioPreference,
        bleUsable: Boolean = true,
        wifiDirectBlocked: Boolean = false,
    ): Set<TransportType> {
        // Never empty, since every preference enables at least one radio.
        val preferred = pref.transports
        val posture = when (strategy) {
            // LOW_POWER without usable BLE leaves the preference unchanged.
            TransportStrategy.LOW_POWER -> if (bleUsable) setOf(TransportType.BLE) else preferred
            else -> preferred
        }
        // Posture narrows the preference; an empty intersection falls back to the preference.
        val gated = preferred.intersect(posture).ifEmpty { preferred }
        // Wi-Fi Aware rides along with Wi-Fi Direct when the strategy uses it.
        val withAware = if (pref.usesWifiDirect && strategy.usesWifiAware && TransportType.WIFI_DIRECT in gated) {
            // Aware is added only if Wi-Fi Direct survived gating. LOW_POWER with BOTH and usable
            // BLE gives {BLE}, so Aware is not added.
            gated + TransportType.WIFI_AWARE
        } else gated
        // BLE unusable: bring in Wi-Fi Direct as the fallback if the preference allows it.
        val expanded = if (!bleUsable && pref.usesWifiDirect) {
            // Only Wi-Fi Direct is added. An unusable BLE stays in the set when the preference
            // includes it.
            withAware + TransportType.WIFI_DIRECT
        } else withAware
        // Applied last, so blocking overrides both the Aware addition and the fallback.
        // WIFI_DIRECT_ONLY when blocked yields an empty set.
        return if (wifiDirectBlocked) expanded - TransportType.WIFI_DIRECT - TransportType.WIFI_AWARE
        else expanded
    }

    /**
     * True when BLE is allowed by preference but unusable on this device, so the Wi-Fi Direct
     * fallback is active.
     */
    fun isWifiFallbackActive(
        strategy: TransportStrategy,
        pref: RadioPreference,
        bleUsable: Boolean,
    ): Boolean = pref.usesBle && !bleUsable && pref.usesWifiDirect

    /**
     * True when no transport can run at all (BLE unusable and Wi-Fi Direct not allowed).
     */
    fun isStranded(pref: RadioPreference, bleUsable: Boolean): Boolean =
        !bleUsable && !pref.usesWifiDirect
}
