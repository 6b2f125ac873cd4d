/*
 * Creates, checks and opens the SQLite schema for stored chat conversations and their messages,
 * and hands out the one DAO over it. Room drives the open delegate: createAllTables on a new file,
 * onPreMigrate and onPostMigrate around version steps, onValidateSchema after creation or
 * migration to compare the disk with the expected TableInfo, and onOpen, which turns on foreign
 * keys and starts change tracking. createInvalidationTracker, clearAllTables, dropAllTables and
 * the validation all name the same two tables, so a table added to createAllTables must be added
 * to each of them. dao() builds the DAO lazily and shares it.
 */
package com.telretor.battery.app.driver;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.reflect.KClass;

/**
 * Room implementation of ChatHistoryDatabase, schema version 2: the tables conversations and
 * messages with the columns ChatHistoryDao_Impl writes and reads, and the unique index that the
 * 1 -> 2 migration creates. Room finds this class by name when the database is built.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class ChatHistoryDatabase_Impl extends ChatHistoryDatabase {
  // Holds the DAO once dao() has built it; volatile so a thread taking the unlocked fast path sees
  // an instance that another thread wrote under the lock.
  private volatile ChatHistoryDao _chatHistoryDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first hash is the same string that createAllTables writes into room_master_table, and
    // Room compares the stored value with this delegate's hash when it opens an existing file.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "7327cfda9b0e7392d7344aedd1b2e8f1", "c05db696c58d759fcb49862fa5925643") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // IF NOT EXISTS makes a repeat run harmless. The types, NOT NULL flags and primary key
        // here must agree with the conversations entries in onValidateSchema, or validation fails;
        // for example, dropping NOT NULL from status without setting its Column to false gives a
        // mismatch.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `schemaVersion` TEXT NOT NULL, `accountScope` TEXT NOT NULL, `encryptedTitle` TEXT NOT NULL, `status` TEXT NOT NULL, `preferredModelId` TEXT, `agentXSessionId` INTEGER, `chatPlatformSessionId` TEXT, `agentXAddressFingerprint` TEXT, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, `lastMessageAtMs` INTEGER NOT NULL, `remoteRevision` INTEGER, `syncState` TEXT NOT NULL, `deletedAtMs` INTEGER, PRIMARY KEY(`id`))");
        // SQLite treats NULLs as distinct in a unique index, so many conversations may leave
        // either column null, while a second row with the same non-null pair is rejected with a
        // constraint error.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_conversations_chatPlatformSessionId_agentXAddressFingerprint` ON `conversations` (`chatPlatformSessionId`, `agentXAddressFingerprint`)");
        // Deleting a conversation (hardDeleteAccount) removes its messages with it.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `schemaVersion` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `turnId` TEXT NOT NULL, `localSeq` INTEGER NOT NULL, `role` TEXT NOT NULL, `encryptedContent` TEXT NOT NULL, `encryptedMetadata` TEXT NOT NULL, `metadataVersion` INTEGER NOT NULL, `status` TEXT NOT NULL, `source` TEXT NOT NULL, `modelId` TEXT, `modelVersion` TEXT, `agentXMessageId` TEXT, `agentXRunId` TEXT, `serverSeq` INTEGER, `remoteRevision` INTEGER, `syncState` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, `deletedAtMs` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // One row with a fixed id holds the hash; INSERT OR REPLACE overwrites that row instead of
        // adding another, so running this again still leaves a single row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7327cfda9b0e7392d7344aedd1b2e8f1')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the two data tables are dropped; room_master_table stays, and the next
        // createAllTables overwrites its row.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `conversations`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `messages`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // SQLite leaves foreign keys off on a new connection by default; without this the ON
        // DELETE CASCADE on messages would not run, and deleting a conversation would leave its
        // messages behind.
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON");
        // Prepares the connection for the tracker from createInvalidationTracker, so writes to
        // conversations or messages reach observers of those tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes FTS sync triggers before a migration runs; this schema declares no FTS tables,
        // which matches the empty shadow-table map in createInvalidationTracker.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Compares the tables found on disk, after creation or migration, with the expected schema.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Sized for the 15 columns in the conversations CREATE TABLE. Each entry gives type,
        // notNull and primary-key position: id alone has position 1 and every other column 0, and
        // a column without NOT NULL above, such as preferredModelId, is false here.
        final Map<String, TableInfo.Column> _columnsConversations = new HashMap<String, TableInfo.Column>(15);
        _columnsConversations.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("schemaVersion", new TableInfo.Column("schemaVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("accountScope", new TableInfo.Column("accountScope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("encryptedTitle", new TableInfo.Column("encryptedTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("preferredModelId", new TableInfo.Column("preferredModelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("agentXSessionId", new TableInfo.Column("agentXSessionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("chatPlatformSessionId", new TableInfo.Column("chatPlatformSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("agentXAddressFingerprint", new TableInfo.Column("agentXAddressFingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("updatedAtMs", new TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("lastMessageAtMs", new TableInfo.Column("lastMessageAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("remoteRevision", new TableInfo.Column("remoteRevision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("syncState", new TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("deletedAtMs", new TableInfo.Column("deletedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // conversations declares no foreign keys of its own; it is only referenced.
        final Set<TableInfo.ForeignKey> _foreignKeysConversations = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesConversations = new HashSet<TableInfo.Index>(1);
        // Expected unique, over chatPlatformSessionId then agentXAddressFingerprint, both
        // ascending; an index with this name that is not unique or lists the columns in another
        // order fails the compare.
        _indicesConversations.add(new TableInfo.Index("index_conversations_chatPlatformSessionId_agentXAddressFingerprint", true, Arrays.asList("chatPlatformSessionId", "agentXAddressFingerprint"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoConversations = new TableInfo("conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations);
        // Reads the table's columns, foreign keys and indices as they currently exist on the
        // connection.
        final TableInfo _existingConversations = TableInfo.Companion.read(connection, "conversations");
        // The first differing table returns at once, so messages is not checked when conversations
        // already differs; the message names the entity class and prints both descriptions for
        // comparison.
        if (!_infoConversations.equals(_existingConversations)) {
          return new RoomOpenDelegate.ValidationResult(false, "conversations(com.telretor.battery.app.driver.ConversationEntity).\n"
                  + " Expected:\n" + _infoConversations + "\n"
                  + " Found:\n" + _existingConversations);
        }
        // Sized for the 21 columns of messages. Because conversationId is NOT NULL here, and the
        // foreign key below is enforced once onOpen turns foreign keys on, each message must point
        // at an existing conversation.
        final Map<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(21);
        _columnsMessages.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("schemaVersion", new TableInfo.Column("schemaVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("turnId", new TableInfo.Column("turnId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("localSeq", new TableInfo.Column("localSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("encryptedContent", new TableInfo.Column("encryptedContent", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("encryptedMetadata", new TableInfo.Column("encryptedMetadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("metadataVersion", new TableInfo.Column("metadataVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("modelId", new TableInfo.Column("modelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("modelVersion", new TableInfo.Column("modelVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("agentXMessageId", new TableInfo.Column("agentXMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("agentXRunId", new TableInfo.Column("agentXRunId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("serverSeq", new TableInfo.Column("serverSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("remoteRevision", new TableInfo.Column("remoteRevision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("syncState", new TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("updatedAtMs", new TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("deletedAtMs", new TableInfo.Column("deletedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are referenced table, ON DELETE, ON UPDATE, local columns and referenced
        // columns, so CASCADE and NO ACTION line up with the clause in the messages CREATE TABLE.
        _foreignKeysMessages.add(new TableInfo.ForeignKey("conversations", "CASCADE", "NO ACTION", Arrays.asList("conversationId"), Arrays.asList("id")));
        // No index is declared on messages, so validation expects none; an index added to the
        // table without also adding it here would fail the compare.
        final Set<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.Companion.read(connection, "messages");
        if (!_infoMessages.equals(_existingMessages)) {
          return new RoomOpenDelegate.ValidationResult(false, "messages(com.telretor.battery.app.driver.ChatMessageEntity).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        // Both tables matched, so the open continues with no error text.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and only the two named
    // tables are watched for changes.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "conversations", "messages");
  }

  @Override
  public void clearAllTables() {
    // true tells Room that the schema has foreign keys, since messages references conversations;
    // both tables are emptied.
    super.performClear(true, "conversations", "messages");
  }

  // ChatHistoryDao_Impl lists its converters as Java classes, so they are given here in that form;
  // RoomDatabase derives the KClass map from it.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by the DAO interface, with the converter list taken from its implementation.
    _typeConvertersMap.put(ChatHistoryDao.class, ChatHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
    // No auto-migrations are declared, so no spec classes are required and createAutoMigrations
    // below returns an empty list.
    final Set<KClass<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<KClass<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> createAutoMigrations(
      @NonNull final Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ChatHistoryDao dao() {
    if (_chatHistoryDao != null) {
      return _chatHistoryDao;
    } else {
      // The null check is repeated under the lock because two threads can both pass the first
      // check; only the first to enter builds the DAO, so every caller shares one instance.
      synchronized(this) {
        if(_chatHistoryDao == null) {
          _chatHistoryDao = new ChatHistoryDao_Impl(this);
        }
        return _chatHistoryDao;
      }
    }
  }
}
