package com.beldarex.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A relationship with another identity, with its status and verification flag. */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val peerId: String,
    val displayName: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val avatarPath: String? = null,
    val publicKey: String? = null,
    val verified: Boolean = false,
)
