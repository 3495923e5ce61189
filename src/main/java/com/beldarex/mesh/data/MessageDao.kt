package com.beldarex.mesh.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages ORDER BY timestamp ASC")
    fun observeAll(): Flow<List<MessageEntity>>

    /** Messages exchanged between [a] and [b], oldest first. */
    @Query(
        "SELECT * FROM messages WHERE (fromPeerId = :a AND toPeerId = :b) OR (fromPeerId = :b AND toPeerId = :a) " +
            "ORDER BY timestamp ASC",
    )
    fun observeConversation(a: String, b: String): Flow<List<MessageEntity>>

    @Query(
        "SELECT * FROM messages WHERE (fromPeerId = :a AND toPeerId = :b) OR (fromPeerId = :b AND toPeerId = :a) " +
            "ORDER BY timestamp ASC",
    )
    /**
     * One-shot read of the rows observeConversation emits. Swapping [a] and [b] gives the same
     * result.
     */
    suspend fun conversation(a: String, b: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun find(id: String): MessageEntity?

    /** Insert only if the id is not already stored, so an existing row is never overwritten. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(message: MessageEntity)

    // Insert, replacing any stored row with the same id.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    /**
     * Unconditional, so unlike markOutgoingUpTo this can move a status backwards.
     */
    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: String)

    @Query("UPDATE messages SET attachmentState = :state WHERE id = :id")
    suspend fun updateAttachmentState(id: String, state: String)

    @Query("UPDATE messages SET attachmentPath = :path, attachmentState = :state WHERE id = :id")
    suspend fun updateAttachmentPath(id: String, path: String, state: String)

    /**
     * Advance an in-flight attachment's progress (percent). The `< :progress` guard means
     * progress can only move forward.
     */
    @Query(
        "UPDATE messages SET transferProgress = :progress, attachmentState = 'Transferring' " +
            "WHERE id = :id AND transferProgress < :progress",
    )
    /**
     * Returns rows changed. It is 0 when the id is missing or progress is not above the stored
     * value: stored 40 and a call with 30 leaves both progress and state untouched.
     */
    suspend fun advanceAttachmentProgress(id: String, progress: Int): Int

    /** Sets an attachment transfer's final state and progress. */
    @Query("UPDATE messages SET attachmentState = :state, transferProgress = :progress WHERE id = :id")
    suspend fun finishAttachment(id: String, state: String, progress: Int)

    /** Messages whose text contains [query], newest first. */
    @Query(
        "SELECT * FROM messages WHERE text LIKE '%' || :query || '%' ESCAPE '!' " +
            "ORDER BY timestamp DESC LIMIT :limit",
    )
    /**
     * With ESCAPE '!', a literal %, _ or ! in [query] must be prefixed with '!'; unescaped, % and
     * _ act as LIKE wildcards. An empty query matches every message with text.
     */
    suspend fun search(query: String, limit: Int): List<MessageEntity>

    /** The encoded reactions for one message (null when none / message gone). */
    @Query("SELECT reactions FROM messages WHERE id = :id")
    suspend fun reactionsFor(id: String): String?

    /** Persist a message's encoded reactions. */
    @Query("UPDATE messages SET reactions = :encoded WHERE id = :id")
    suspend fun updateReactions(id: String, encoded: String?): Int

    /**
     * Forward-advance the delivery state of outgoing messages to [peerId] up to and including
     * [ackForId]; a status never moves backwards.
     */
    @Suppress("ktlint:standard:max-line-length")
    @Query(
        "UPDATE messages SET status = :status " +
            "WHERE fromPeerId = :localPeerId AND toPeerId = :peerId " +
            "AND CASE :status WHEN 'Seen' THEN status IN ('Queued','Sent','Delivered') " +
            "WHEN 'Delivered' THEN status IN ('Queued','Sent') ELSE status = 'Queued' END " +
            "AND timestamp <= (SELECT timestamp FROM messages WHERE id = :ackForId)",
    )
    /**
     * 'Seen' lifts Queued, Sent and Delivered; 'Delivered' lifts Queued and Sent; any other
     * [status] lifts only Queued. Messages sharing the acked message's timestamp are included. An
     * unknown ackForId makes the subquery NULL, so nothing changes.
     */
    suspend fun markOutgoingUpTo(localPeerId: String, peerId: String, ackForId: String, status: String): Int

    /** Mark a single outgoing message Delivered, only if it is still Queued or Sent. */
    @Query(
        "UPDATE messages SET status = 'Delivered' " +
            "WHERE id = :id AND fromPeerId = :localPeerId AND toPeerId = :peerId AND status IN ('Queued','Sent')",
    )
    /**
     * Returns 0 when the message is missing, not outgoing to [peerId], or already Delivered, Seen
     * or Read.
     */
    suspend fun markOutgoingDelivered(localPeerId: String, peerId: String, id: String): Int

    /** The newest unread message from [peerId] to [localPeerId], or null if there is none. */
    @Query(
        "SELECT * FROM messages WHERE fromPeerId = :peerId AND toPeerId = :localPeerId " +
            "AND status != 'Read' ORDER BY timestamp DESC LIMIT 1",
    )
    /**
     * Any status other than 'Read' counts as unread.
     */
    suspend fun newestUnreadInbound(peerId: String, localPeerId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE status = :status")
    suspend fun byStatus(status: String): List<MessageEntity>

    @Query(
        "UPDATE messages SET status = 'Read' WHERE fromPeerId = :peerId AND toPeerId = :localPeerId " +
            "AND status != 'Read'",
    )
    /**
     * Returns how many rows changed; 0 means nothing from [peerId] was unread.
     */
    suspend fun markInboundRead(peerId: String, localPeerId: String): Int

    @Query(
        "DELETE FROM messages WHERE (fromPeerId = :a AND toPeerId = :b) OR (fromPeerId = :b AND toPeerId = :a)",
    )
    /**
     * Removes both directions of the conversation and returns the number of rows deleted.
     */
    suspend fun deleteConversation(a: String, b: String): Int

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: String): Int

    @Query("DELETE FROM messages")
    suspend fun deleteAll(): Int

    // Deletes messages older than the cutoff.
    @Query("DELETE FROM messages WHERE timestamp < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int

    /**
     * Same predicate as deleteOlderThan, so for one cutoff it returns exactly the rows that call
     * removes. A message timestamped at the cutoff is kept by both.
     */
    @Query("SELECT * FROM messages WHERE timestamp < :cutoff")
    suspend fun olderThan(cutoff: Long): List<MessageEntity>

    // Every message carrying an attachment, newest first.
    @Query("SELECT * FROM messages WHERE messageType != 'TEXT' ORDER BY timestamp DESC")
    suspend fun withAttachments(): List<MessageEntity>

    // Count of stored relayed messages.
    @Query("SELECT COUNT(*) FROM messages WHERE isRelayed = 1")
    fun observeRelayedCount(): Flow<Int>

    // The largest hop count among stored relayed messages. Null when there are none.
    @Query("SELECT MAX(hopCount) FROM messages WHERE isRelayed = 1")
    fun observeMaxHopCount(): Flow<Int?>

    // Drops all of a channel's messages.
    @Query("DELETE FROM messages WHERE channelId = :channelId")
    suspend fun deleteChannel(channelId: String): Int

    /** A channel's messages, newest first. */
    @Query("SELECT * FROM messages WHERE channelId = :channelId ORDER BY timestamp DESC")
    fun observeChannel(channelId: String): Flow<List<MessageEntity>>

    /** A channel's messages, oldest first. */
    @Query("SELECT * FROM messages WHERE channelId = :channelId ORDER BY timestamp ASC")
    suspend fun channelMessages(channelId: String): List<MessageEntity>
}
