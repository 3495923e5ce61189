/*
 * Room data access for the peers table: a live sorted list, lookup of one row, insert-or-replace,
 * and delete by peerId.
 */
package com.beldarex.mesh.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PeerDao {
    /**
     * Online peers come first, then the most recently seen, then names ignoring case.
     */
    @Query("SELECT * FROM peers ORDER BY isOnline DESC, lastSeen DESC, displayName COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<PeerEntity>>

    @Query("SELECT * FROM peers WHERE peerId = :peerId LIMIT 1")
    suspend fun find(peerId: String): PeerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(peer: PeerEntity)

    @Query("DELETE FROM peers WHERE peerId = :peerId")
    suspend fun delete(peerId: String)
}
