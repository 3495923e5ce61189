/*
 * Membership row keyed by channelId plus peerId, so each peer has at most one row per channel.
 */
package com.beldarex.mesh.data

import androidx.room.Entity
import androidx.room.Index

/** A channel membership known to this device. */
@Entity(
    tableName = "channel_members",
    primaryKeys = ["channelId", "peerId"],
    indices = [Index("channelId")],
)
data class ChannelMemberEntity(
    val channelId: String,
    val peerId: String,
    val displayName: String?,
    val role: String,
    val joinedAt: Long,
) {
    /**
     * role holds the enum's name, so only the exact text "OWNER" counts.
     */
    val isOwner: Boolean get() = role == Role.OWNER.name

    enum class Role { OWNER, MEMBER }
}
