package com.beldarex.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A chat channel known to this device. */
@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey val channelId: String,
    val name: String,
    val passwordHash: String?,
    val createdAt: Long,
    val salt: String? = null,
    val keyCheck: String? = null,
    /** Channel key as hex; the channel counts as encrypted when this is set. */
    val keyHex: String? = null,
    val ownerId: String? = null,
    val epoch: Int = 1,
) {
    /**
     * Null, empty or whitespace-only keyHex all count as unencrypted, e.g. "  " gives false.
     */
    val isEncrypted: Boolean get() = !keyHex.isNullOrBlank()
}
