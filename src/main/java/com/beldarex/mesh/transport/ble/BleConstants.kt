package com.beldarex.mesh.transport.ble

import java.util.UUID

/**
 * These UUIDs follow the Bluetooth base UUID pattern, so each is named by its 16-bit short value;
 * 0x2902 is the standard CCCD.
 */
object BleConstants {

    /** Data service. */
    val SERVICE_UUID: UUID = UUID.fromString("0000b1bc-0000-1000-8000-00805f9b34fb")

    /** Inbound: a remote central writes frames here. */
    val INBOX_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000b1bd-0000-1000-8000-00805f9b34fb")

    /** Identity characteristic. */
    val IDENTITY_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000b1be-0000-1000-8000-00805f9b34fb")

    /** Client Characteristic Configuration Descriptor — lets the peer ask to be notified. */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Manufacturer-data key for the scan response; 0xFFFF is the id reserved for testing. */
    const val MANUFACTURER_ID: Int = 0xFFFF

    /** Default per-write payload (3-byte ATT header on a 23-byte MTU). */
    const val DEFAULT_GATT_PAYLOAD = 20

    /** GATT attribute value ceiling. */
    const val MAX_ATTRIBUTE_BYTES = 512
}
