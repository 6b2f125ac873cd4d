/*
 * Room database over the conversation and message entities at schema version 2, shared as one
 * process-wide instance through get(). Opening a version 1 file runs migration1To2 before use.
 */
package com.telretor.battery.app.driver

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ConversationEntity::class, ChatMessageEntity::class],
    version = 2,
    exportSchema = true
)
abstract class ChatHistoryDatabase : RoomDatabase() {
    abstract fun dao(): ChatHistoryDao

    companion object {
        /**
         * Volatile makes the assignment visible to threads reading on the unlocked path of get.
         */
        @Volatile
        private var instance: ChatHistoryDatabase? = null

        // Adds the chat platform session binding and its per-address uniqueness
        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get a NULL session id, and since NULLs are distinct in a SQLite
                // unique index, creating the index on them cannot fail.
                database.execSQL("ALTER TABLE conversations ADD COLUMN chatPlatformSessionId TEXT")
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_conversations_chatPlatformSessionId_agentXAddressFingerprint " +
                        "ON conversations (chatPlatformSessionId, agentXAddressFingerprint)"
                )
            }
        }

        fun get(context: Context): ChatHistoryDatabase =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads from both building.
                // applicationContext keeps the singleton from holding a shorter-lived context.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ChatHistoryDatabase::class.java,
                    "driver-chat-history.db"
                ).addMigrations(migration1To2).build().also { instance = it }
            }
    }
}
