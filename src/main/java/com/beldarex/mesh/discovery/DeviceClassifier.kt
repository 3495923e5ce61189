package com.beldarex.mesh.discovery

import com.beldarex.mesh.model.DeviceKind

/**
 * Stateless classification of discovered LAN devices: separates
 * printers, scanners, TVs, storage boxes and the like from devices that
 * can be chat peers.
 *
 * The strong signal is the Wi-Fi P2P **Primary Device Type (PDT)**,
 * expressed as the standard `category-OUI-subCategory` string, e.g.
 * `"3-0050F204-1"`. We take the leading category number and map it to a
 * [DeviceKind].
 *
 * Weaker heuristics (mDNS service types and friendly-name hints) cover
 * sources that carry no PDT.
 */
object DeviceClassifier {

    // Wi-Fi Alliance Primary Device Type categories.
    const val CATEGORY_COMPUTER = 1
    const val CATEGORY_INPUT_DEVICE = 2
    const val CATEGORY_PRINTER = 3
    const val CATEGORY_CAMERA = 4
    const val CATEGORY_STORAGE = 5
    const val CATEGORY_NETWORK_INFRASTRUCTURE = 6
    const val CATEGORY_DISPLAY = 7
    const val CATEGORY_MULTIMEDIA = 8
    const val CATEGORY_GAMING = 9
    const val CATEGORY_TELEPHONE = 10
    const val CATEGORY_AUDIO = 11
    const val CATEGORY_OTHER = 0xFF

    // Categories that are NOT chattable. A phone is PDT category 10. These
    // (printer, display, storage, NAS-ish infrastructure, camera,
    // keyboard/mouse, gaming console, audio head-unit) are treated as a
    // peripheral.
    private val NON_CHATTABLE_CATEGORIES = setOf(
        CATEGORY_INPUT_DEVICE,
        CATEGORY_PRINTER,
        CATEGORY_CAMERA,
        CATEGORY_STORAGE,
        CATEGORY_NETWORK_INFRASTRUCTURE,
        CATEGORY_DISPLAY,
        CATEGORY_MULTIMEDIA,
        CATEGORY_GAMING,
        CATEGORY_AUDIO,
    )

    // mDNS service types that imply a printer / print-ish device.
    private val PRINTER_MDNS_TYPES = setOf(
        "_ipp._tcp",
        "_ipps._tcp",
        "_printer._tcp",
        "_pdl-datastream._tcp",
        "_fax._tcp",
        "_scanner._tcp",
        "_uscan._tcp",
    )

    // mDNS service types that imply a non-chattable peripheral/appliance.
    private val PERIPHERAL_MDNS_TYPES = setOf(
        "_googlecast._tcp",
        "_airplay._tcp",
        "_raop._tcp",
        "_spotify-connect._tcp",
        "_smb._tcp",
        "_afpovertcp._tcp",
        "_http._tcp",
        "_workstation._tcp",
        "_device-info._tcp",
    )

    // Friendly-name fragments that indicate a non-chat peripheral. Matched
    // case-insensitively against the device name.
    private val PRINTER_NAME_HINTS = listOf(
        "printer", "print", "mfp", "multifunction", "scanner", "scx-", "laserjet",
        "deskjet", "officejet", "envy", "pixma", "maxify", "ecotank", "workforce",
        "stylus", "imageclass", "i-sensys", "hl-", "dcp-", "mfc-",
        "brother", "canon", "epson", "xerox", "lexmark", "kyocera",
        "ricoh", "konica", "minolta", "sharp", "hewlett", "packard",
        "hp office", "samsung print", "toshiba tec", "zebra", "dymo",
        "citizen systems", "oki data",
    )

    private val PERIPHERAL_NAME_HINTS = listOf(
        "tv", "roku", "chromecast", "firestick", "fire tv", "bravia",
        "soundbar", "speaker", "camera", "dashcam", "gopro",
        "nas", "router", "access point", "repeater", "extender", "switch",
    )

    /**
     * Extract the leading category number from a canonical PDT string like
     * `"3-0050F204-1"`. Returns `null` when [primaryDeviceType] is null,
     * blank, or does not start with a decimal category.
     */
    fun categoryOf(primaryDeviceType: String?): Int? {
        // Surrounding whitespace is ignored, so " 3-0050F204-1 " gives 3.
        val raw = primaryDeviceType?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // With no '-' the whole string is the head, so "3" gives 3. The head is read as decimal, so
        // "11-0050F204-1" gives 11 and "x-0050F204-1" gives null.
        val head = raw.substringBefore('-')
        if (head.isEmpty()) return null
        return head.toIntOrNull()
    }

    /**
     * Classify from the Wi-Fi P2P Primary Device Type string. This is the
     * strongest signal. Unknown / missing PDT yields [DeviceKind.UNKNOWN] so
     * callers can still fall back to names or assume chattable.
     */
    fun fromPrimaryDeviceType(primaryDeviceType: String?): DeviceKind {
        // A PDT that is null, blank or has a non-decimal head yields UNKNOWN here, leaving names to
        // decide.
        val category = categoryOf(primaryDeviceType) ?: return DeviceKind.UNKNOWN
        return when {
            // The printer check must come before the set test, because CATEGORY_PRINTER is also in
            // NON_CHATTABLE_CATEGORIES and would otherwise map to PERIPHERAL_OTHER.
            category == CATEGORY_PRINTER -> DeviceKind.PERIPHERAL_PRINTER
            category in NON_CHATTABLE_CATEGORIES -> DeviceKind.PERIPHERAL_OTHER
            else -> DeviceKind.UNKNOWN // includes CATEGORY_TELEPHONE -> phone
        }
    }

    /** Classify from a single mDNS / NSD service type string. */
    fun fromMdnsServiceType(serviceType: String?): DeviceKind {
        // Matching is exact after trimming whitespace and the dots the platform puts before or after
        // the type ("_ipp._tcp."), and lowercasing, so a type string with any other suffix yields
        // UNKNOWN.
        val type = serviceType?.trim()?.trim('.')?.lowercase() ?: return DeviceKind.UNKNOWN
        return when {
            type in PRINTER_MDNS_TYPES -> DeviceKind.PERIPHERAL_PRINTER
            type in PERIPHERAL_MDNS_TYPES -> DeviceKind.PERIPHERAL_OTHER
            else -> DeviceKind.UNKNOWN
        }
    }

    /** Heuristic name check for a printer-like friendly name. */
    fun looksLikePrinterName(name: String?): Boolean {
        val n = name?.lowercase() ?: return false
        // This is a plain substring test, so any hint found anywhere in the name counts. For
        // example, "My Brother HL-2270" matches on "brother". Null gives false.
        return PRINTER_NAME_HINTS.any { n.contains(it) }
    }

    /** Heuristic name check for any other non-chat peripheral (TV, camera…). */
    fun looksLikePeripheralName(name: String?): Boolean {
        val n = name?.lowercase() ?: return false
        return PERIPHERAL_NAME_HINTS.any { n.contains(it) }
    }

    /**
     * Best-effort whole-device classification.
     *
     * Precedence (strongest first):
     *  1. Wi-Fi P2P Primary Device Type ([primaryDeviceType]).
     *  2. Printer / peripheral friendly-name hints on [name], printer first.
     *
     * Returns [DeviceKind.UNKNOWN] when nothing matched (assume chattable).
     */
    fun classify(
        name: String?,
        primaryDeviceType: String? = null,
    ): DeviceKind {
        // A known PDT overrides the name entirely, even when the name suggests another kind.
        fromPrimaryDeviceType(primaryDeviceType).let {
            if (it != DeviceKind.UNKNOWN) return it
        }
        // Printer hints are tested before peripheral hints, so a name matching both lists is
        // classed as a printer.
        if (looksLikePrinterName(name)) return DeviceKind.PERIPHERAL_PRINTER
        if (looksLikePeripheralName(name)) return DeviceKind.PERIPHERAL_OTHER
        return DeviceKind.UNKNOWN
    }
}
