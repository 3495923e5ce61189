/*
 * Describes one discovered channel, including whether joining it needs a password.
 */
package com.beldarex.mesh.channels

data class DiscoveredChannel(
    val channelId: String,
    val name: String,
    val salt: String?,
    val keyCheck: String?
) {
    /**
     * A salt without a keyCheck still counts as open.
     */
    val requiresPassword: Boolean get() = !salt.isNullOrBlank() && !keyCheck.isNullOrBlank()
}
