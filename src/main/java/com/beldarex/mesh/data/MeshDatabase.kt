/*
 * Defines the app's Room database over five entity tables and hands out one DAO per table. It also
 * upgrades stored files step by step from schema version 2 to version 10 and lazily builds a
 * single shared instance. For example, a version-6 file runs the 6→7, 7→8, 8→9 and 9→10 migrations
 * in that order. Migrations from 5→6 onward check for each column before adding it, so a table
 * that already has the column doesn't fail with a duplicate-column error.
 */
package com.beldarex.mesh.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [MessageEntity::class, ContactEntity::class, PeerEntity::class, ChannelEntity::class, ChannelMemberEntity::class],
    version = 10,
    exportSchema = false,
)
/**
 * Room generates the concrete subclass and the DAO implementations returned by these abstract
 * methods.
 */
abstract class MeshDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun peerDao(): PeerDao
    abstract fun channelDao(): ChannelDao
    abstract fun channelMemberDao(): ChannelMemberDao

    companion object {
        // 2 -> 3: attachment columns on messages and an avatar column on contacts. All nullable /
        // defaulted so existing rows survive with "no attachment".
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only accepts ADD COLUMN with NOT NULL when a default is given, so every
                // existing message is backfilled as 'TEXT'.
                db.execSQL("ALTER TABLE messages ADD COLUMN messageType TEXT NOT NULL DEFAULT 'TEXT'")
                db.execSQL("ALTER TABLE messages ADD COLUMN attachmentName TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN attachmentMime TEXT")
                // Existing rows get a size of 0, while the other attachment columns stay null.
                db.execSQL("ALTER TABLE messages ADD COLUMN attachmentSize INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN attachmentPath TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN attachmentState TEXT")
                db.execSQL("ALTER TABLE contacts ADD COLUMN avatarPath TEXT")
            }
        }

        // 3 -> 4: per-contact public key and per-message encryption mode.
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN publicKey TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN encryption TEXT")
            }
        }

        // 4 -> 5: message duration.
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN durationMs INTEGER")
            }
        }

        // 5 -> 6: channel key columns (salt/keyCheck/keyHex) and a transfer-progress column on
        // messages. Idempotent via hasColumn.
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                addColumnIfMissing(db, "channels", "salt", "TEXT")
                addColumnIfMissing(db, "channels", "keyCheck", "TEXT")
                addColumnIfMissing(db, "channels", "keyHex", "TEXT")
                // Existing messages start with a transfer progress of 0.
                addColumnIfMissing(db, "messages", "transferProgress", "INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 6 -> 7: reply fields and reactions on messages.
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                addColumnIfMissing(db, "messages", "replyToId", "TEXT")
                addColumnIfMissing(db, "messages", "replyPreview", "TEXT")
                addColumnIfMissing(db, "messages", "reactions", "TEXT")
            }
        }

        // 7 -> 8: contact verification flag. Idempotent via hasColumn.
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every contact that existed before this migration starts unverified (0).
                addColumnIfMissing(db, "contacts", "verified", "INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 8 -> 9: channel owner and epoch columns, and the channel_members table.
        // Idempotent via hasColumn / IF NOT EXISTS.
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                addColumnIfMissing(db, "channels", "ownerId", "TEXT")
                // Channels created before this migration start at epoch 1 rather than null.
                addColumnIfMissing(db, "channels", "epoch", "INTEGER NOT NULL DEFAULT 1")
                // The composite primary key allows one membership row per channel and peer pair.
                // After migrating, Room checks this table against ChannelMemberEntity, so the
                // column definitions must match that entity.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `channel_members` (" +
                        "`channelId` TEXT NOT NULL, `peerId` TEXT NOT NULL, " +
                        "`displayName` TEXT, `role` TEXT NOT NULL, " +
                        "`joinedAt` INTEGER NOT NULL, PRIMARY KEY(`channelId`, `peerId`))",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_members_channelId` ON `channel_members` (`channelId`)")
            }
        }

        // 9 -> 10: the relayed flag that the hop statistics count.
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Messages stored before version 10 count as not relayed (0).
                addColumnIfMissing(db, "messages", "isRelayed", "INTEGER NOT NULL DEFAULT 0")
            }
        }

        private fun hasColumn(db: SupportSQLiteDatabase, table: String, column: String): Boolean =
            db.query("PRAGMA table_info($table)").use { c ->
                val nameIdx = c.getColumnIndex("name")
                // If the "name" field can't be found, the column is treated as absent.
                if (nameIdx < 0) return false
                while (c.moveToNext()) if (c.getString(nameIdx) == column) return true
                false
            }

        private fun addColumnIfMissing(db: SupportSQLiteDatabase, table: String, column: String, type: String) {
            // The type text is appended verbatim, so it can carry a NOT NULL DEFAULT clause as
            // well as a bare type.
            if (!hasColumn(db, table, column)) db.execSQL("ALTER TABLE $table ADD COLUMN $column $type")
        }

        @Volatile private var instance: MeshDatabase? = null

        /**
         * Uses double-checked locking: the fast path skips the lock, and the second check inside
         * synchronized makes racing first callers build only one database. The application context
         * keeps the singleton from holding on to an Activity.
         */
        fun get(context: Context): MeshDatabase = instance ?: synchronized(this) {
            // When no chain of the listed migrations covers the stored version, such as a
            // version-1 file, Room drops and recreates all tables, which loses their data.
            instance ?: Room.databaseBuilder(
                context.applicationContext, MeshDatabase::class.java, "beldarex-mesh.db",
            ).addMigrations(
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
                MIGRATION_7_8,
                MIGRATION_8_9,
                MIGRATION_9_10,
            ).fallbackToDestructiveMigration().build().also { instance = it }
        }
    }
}
