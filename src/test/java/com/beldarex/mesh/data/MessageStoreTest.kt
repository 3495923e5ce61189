/*
 * Tests the message DAO and the retention sweeper against an in-memory Room database that is built
 * for each test instance and closed after it. The migration test instead uses a file database on
 * disk. msg fills the fields these tests never vary with fixed values, so rows differ only by id,
 * sender, recipient, body, timestamp and status.
 */
package com.beldarex.mesh.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.model.MessageStatus
import com.beldarex.mesh.retention.RetentionPolicy
import com.beldarex.mesh.retention.RetentionSweeper
import com.beldarex.mesh.retention.RetentionWindow
import com.beldarex.mesh.search.SearchQuery
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Room refuses queries on the main thread unless this is set, and these tests call the DAO
     * from the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, MeshDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.messageDao()

    @After fun close() = db.close()

    /**
     * The status defaults to the stored form of DELIVERED, the state an inbound row is given here.
     */
    private fun msg(id: String, from: String, to: String?, body: String, at: Long, status: String = MessageStatus.DELIVERED.stored) =
        MessageEntity(id, from, to, null, body, at, 7, 0, status)

    @Test fun searchTreatsWildcardsLiterally() = runBlocking {
        dao.upsert(msg("1", "a", "b", "100% sure", 1))
        dao.upsert(msg("2", "a", "b", "100 percent", 2))
        dao.upsert(msg("3", "a", "b", "snake_case", 3))
        dao.upsert(msg("4", "a", "b", "snakeXcase", 4))
        // escape makes % and _ match only themselves, so "100%" finds only row 1 and not "100
        // percent", and "e_c" finds "snake_case" but not "snakeXcase".
        assertEquals(listOf("1"), dao.search(SearchQuery.escape("100%"), 10).map { it.id })
        assertEquals(listOf("3"), dao.search(SearchQuery.escape("e_c"), 10).map { it.id })
    }

    @Test fun receiptsMoveOutgoingStatusForwardOnly() = runBlocking {
        dao.upsert(msg("m1", "me", "bob", "one", 10, MessageStatus.SENT.stored))
        dao.upsert(msg("m2", "me", "bob", "two", 20, MessageStatus.PENDING.stored))
        dao.upsert(msg("m3", "me", "bob", "three", 30, MessageStatus.SENT.stored))
        dao.upsert(msg("in", "bob", "me", "hi", 15))
        // Up to m2 from me to bob covers m1 at 10 and m2 at 20. m3 at 30 lies after m2, and the
        // row at 15 goes from bob to me, so the count is 2.
        assertEquals(2, dao.markOutgoingUpTo("me", "bob", "m2", MessageStatus.DELIVERED.stored))
        // The same two rows move on to READ, so the count is 2 again.
        assertEquals(2, dao.markOutgoingUpTo("me", "bob", "m2", MessageStatus.READ.stored))
        // m1 is already past DELIVERED, so asking for DELIVERED changes nothing and returns 0;
        // status only moves forward.
        assertEquals(0, dao.markOutgoingUpTo("me", "bob", "m1", MessageStatus.DELIVERED.stored))
        val status = { id: String -> runBlocking { dao.find(id)!!.status } }
        // The stored forms shown here: READ is "Seen" and SENT is "Sent", while the inbound row
        // keeps its default "Delivered".
        assertEquals(listOf("Seen", "Seen", "Sent", "Delivered"), listOf("m1", "m2", "m3", "in").map(status))
        // Only the row from bob to me is inbound, so one row is marked, and none is left unread
        // afterwards.
        assertEquals(1, dao.markInboundRead("bob", "me"))
        assertEquals(null, dao.newestUnreadInbound("bob", "me"))
    }

    @Test fun retentionSweepsOnlyRowsOlderThanTheWindow() = runBlocking {
        // now is day 100. With a one-week window, "old" at day 92 is 8 days old and swept, while
        // "new" at day 94 is 6 days old and kept.
        val now = 100L * RetentionPolicy.MILLIS_PER_DAY
        dao.upsert(msg("old", "a", "b", "old", now - 8 * RetentionPolicy.MILLIS_PER_DAY))
        dao.upsert(msg("new", "a", "b", "new", now - 6 * RetentionPolicy.MILLIS_PER_DAY))
        val doomed = mutableListOf<String>()
        // The arguments are a scope, the DAO, a window supplier, a clock supplier, and a callback
        // that receives the swept rows.
        val sweeper = RetentionSweeper(this, dao, { RetentionWindow.ONE_WEEK }, { now }) { rows -> doomed += rows.map { it.id } }
        assertEquals(1, sweeper.sweepOnce())
        assertEquals(listOf("old"), doomed)
        // olderThan(Long.MAX_VALUE) lists every remaining row, which is only "new".
        assertEquals(listOf("new"), dao.olderThan(Long.MAX_VALUE).map { it.id })
        // FOREVER sweeps nothing, even with the clock at Long.MAX_VALUE.
        assertEquals(0, RetentionSweeper(this, dao, { RetentionWindow.FOREVER }, { Long.MAX_VALUE }).sweepOnce())
    }

    @Test fun migrationFromVersion8PassesRoomsSchemaCheck() {
        val name = "migration-test.db"
        // Creates the current schema on disk and closes it, so the raw SQLite edits below start
        // from the current layout.
        Room.databaseBuilder(context, MeshDatabase::class.java, name).build().apply { openHelper.writableDatabase; close() }
        SQLiteDatabase.openDatabase(context.getDatabasePath(name).path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // Removing this table and these columns and then stamping version 8 gives a version-8
            // layout, so Room must run both migrations.
            it.execSQL("DROP TABLE channel_members")
            it.execSQL("ALTER TABLE channels DROP COLUMN ownerId")
            it.execSQL("ALTER TABLE channels DROP COLUMN epoch")
            it.execSQL("ALTER TABLE messages DROP COLUMN isRelayed")
            it.version = 8
        }
        // Only the 8→9 and 9→10 migrations are supplied; opening the writable database runs them,
        // and Room checks the result against its entities and throws on a mismatch.
        val migrated = Room.databaseBuilder(context, MeshDatabase::class.java, name)
            .addMigrations(MeshDatabase.MIGRATION_8_9, MeshDatabase.MIGRATION_9_10).build()
        assertEquals(10, migrated.openHelper.writableDatabase.version)
        migrated.close()
    }
}
