/*
 * Room access to contacts keyed by peerId: upsert writes whole rows, Flows watch one contact,
 * every contact by name, or one status newest first, and the UPDATE queries change single columns,
 * stamping updatedAt except for avatarPath.
 */
package com.beldarex.mesh.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * REPLACE overwrites every column, so a row built with default values clears any stored
     * avatarPath, publicKey and verified flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(contact: ContactEntity)

    /**
     * Emits null while no contact has this peerId.
     */
    @Query("SELECT * FROM contacts WHERE peerId = :peerId")
    fun observe(peerId: String): Flow<ContactEntity?>

    /**
     * NOCASE ignores ASCII letter case when sorting names.
     */
    @Query("SELECT * FROM contacts ORDER BY displayName COLLATE NOCASE")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE status = :status ORDER BY updatedAt DESC")
    fun observeByStatus(status: String): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE peerId = :peerId")
    suspend fun find(peerId: String): ContactEntity?

    @Query("UPDATE contacts SET status = :status, updatedAt = :now WHERE peerId = :peerId")
    suspend fun updateStatus(peerId: String, status: String, now: Long)

    @Query("UPDATE contacts SET verified = :verified, updatedAt = :now WHERE peerId = :peerId")
    suspend fun setVerified(peerId: String, verified: Boolean, now: Long)

    /** Points the contact at the picture it sent; an unknown peerId updates nothing. */
    @Query("UPDATE contacts SET avatarPath = :path WHERE peerId = :peerId")
    suspend fun setAvatarPath(peerId: String, path: String)

    @Query("DELETE FROM contacts WHERE peerId = :peerId")
    suspend fun delete(peerId: String)
}
