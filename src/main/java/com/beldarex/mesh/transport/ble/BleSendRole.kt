package com.beldarex.mesh.transport.ble

/**
 * Picked by [bleSendRole]; NONE means the peer can't be reached.
 */
enum class BleSendRole { WRITE, NOTIFY, NONE }

/**
 * Which direction we may push frames to this peer in right now.
 *
 * A client-side write lands on the peer's inbox; a server-side notify reaches
 * the peer that subscribed to ours. With neither open there is no way to reach
 * them.
 */
fun bleSendRole(clientReady: Boolean, peerSubscribed: Boolean): BleSendRole =
    when {
        // WRITE wins when both are open; NOTIFY is only the fallback.
        clientReady -> BleSendRole.WRITE
        peerSubscribed -> BleSendRole.NOTIFY
        else -> BleSendRole.NONE
    }
