package com.beldarex.mesh.channels

import kotlinx.serialization.Serializable

/**
 * One member of a channel roster.
 */
@Serializable
data class RosterEntry(
    val peerId: String,
    /** Display name stored with this entry, if any. */
    val name: String?,
    val role: String,
    /** The member's encryption public key as hex, when known. */
    val encKey: String? = null,
) {
    /**
     * Exact, case-sensitive comparison, so any role other than "OWNER" counts as not owner.
     */
    val isOwner: Boolean get() = role == ROLE_OWNER

    companion object {
        const val ROLE_OWNER = "OWNER"
        const val ROLE_MEMBER = "MEMBER"
    }
}
