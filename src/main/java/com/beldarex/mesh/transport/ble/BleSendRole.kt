package com.beldarex.mesh.transport.ble

/**
 * Picked by [bleSendRole]; NONE means the peer can't be reached.
 */
enum class BleSendRole { WRITE, NOTIFY, NONE }
