/*
 * Room access to channel_members, keyed by channel and peer together: upsert replaces one
 * membership, reads cover a single channel, and deletes remove one peer or the whole list.
 */
package com.beldarex.mesh.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelMemberDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(member: ChannelMemberEntity)

    /**
     * role DESC puts "OWNER" before "MEMBER", so owners come first, then members by join time.
     */
    @Query("SELECT * FROM channel_members WHERE channelId = :channelId ORDER BY role DESC, joinedAt ASC")
    fun observe(channelId: String): Flow<List<ChannelMemberEntity>>

    @Query("SELECT * FROM channel_members WHERE channelId = :channelId")
    suspend fun forChannel(channelId: String): List<ChannelMemberEntity>

    /**
     * Returns the deleted row count, 0 when the peer was not a member.
     */
    @Query("DELETE FROM channel_members WHERE channelId = :channelId AND peerId = :peerId")
    suspend fun remove(channelId: String, peerId: String): Int

    @Query("DELETE FROM channel_members WHERE channelId = :channelId")
    suspend fun clear(channelId: String)
}
