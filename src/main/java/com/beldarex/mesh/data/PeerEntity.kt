/*
 * Room row for one known peer, keyed by peerId, with presence and transport fields.
 */
package com.beldarex.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "peers")
data class PeerEntity(
    @PrimaryKey val peerId: String,
    val displayName: String,
    val lastSeen: Long,
    val isOnline: Boolean,
    val transports: String
)
