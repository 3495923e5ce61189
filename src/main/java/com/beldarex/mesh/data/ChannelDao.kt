/*
 * Room access to the channels table: writes replace whole rows by channelId, and reads return
 * channels oldest first, either once or as a Flow that emits again when the table changes.
 */
package com.beldarex.mesh.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

// ---------- Channels ----------

@Dao
interface ChannelDao {
    /**
     * REPLACE swaps out the entire row with this channelId, so every column takes the passed
     * entity's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(channel: ChannelEntity)

    @Query("SELECT * FROM channels ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels ORDER BY createdAt ASC")
    suspend fun all(): List<ChannelEntity>

    /**
     * Returns null when no channel has this id.
     */
    @Query("SELECT * FROM channels WHERE channelId = :channelId")
    suspend fun find(channelId: String): ChannelEntity?

    @Query("DELETE FROM channels WHERE channelId = :channelId")
    suspend fun delete(channelId: String)
}
