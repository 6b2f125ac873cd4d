/*
 * Stores and queries chat history in two SQLite tables, conversations and messages, through Room's
 * blocking connection API, as the implementation of ChatHistoryDao. Every method follows the same
 * path: it builds or takes its SQL, hands a lambda to DBUtil.performBlocking, prepares a statement
 * on the lent connection, binds arguments by 1-based position, steps it and closes the statement
 * in a finally block. Writes pass read-only false and transaction true, reads pass the reverse,
 * and most updates return SQLite's changed-row count, which tells a caller whether its filtered
 * change hit anything. Rows are hidden by setting deletedAtMs, most reads filter on deletedAtMs IS
 * NULL, and only hardDeleteAccount issues a DELETE. Three message updates also match an expected
 * current status, so a row that has already moved on is left alone and the call returns 0.
 */
package com.telretor.battery.app.driver;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one RoomDatabase and two insert adapters, all set in the constructor and never reassigned.
 * Every method borrows a connection per call through DBUtil.performBlocking, so no connection or
 * prepared statement outlives a single call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatHistoryDao_Impl implements ChatHistoryDao {
  // Database that every performBlocking call draws its connection from; it is passed in by the
  // caller and never closed here.
  private final RoomDatabase __db;

  // Supplies the INSERT text and the binding for conversation rows; built once in the constructor
  // and reused by insertConversation.
  private final EntityInsertAdapter<ConversationEntity> __insertAdapterOfConversationEntity;

  // Supplies the INSERT text and the binding for message rows; built once and reused by
  // insertMessages for each element of a list.
  private final EntityInsertAdapter<ChatMessageEntity> __insertAdapterOfChatMessageEntity;

  // Only stores the database and builds the two adapters; no SQL runs here, so constructing the
  // DAO does not touch the database file.
  public ChatHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter whose createQuery and bind must agree: position n in bind fills the n-th
    // column named in the INSERT.
    this.__insertAdapterOfConversationEntity = new EntityInsertAdapter<ConversationEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint clash, such as a duplicate key, abort this statement with an
        // error that surfaces as an exception from insert; the existing row is neither replaced
        // nor skipped silently. The fifteen column names fix the meaning of positions 1 to 15
        // below, so adding or reordering a column means changing both places together.
        return "INSERT OR ABORT INTO `conversations` (`id`,`schemaVersion`,`accountScope`,`encryptedTitle`,`status`,`preferredModelId`,`agentXSessionId`,`chatPlatformSessionId`,`agentXAddressFingerprint`,`createdAtMs`,`updatedAtMs`,`lastMessageAtMs`,`remoteRevision`,`syncState`,`deletedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ConversationEntity entity) {
        // Each nullable field is tested first and bound as SQL NULL when absent, so a null never
        // reaches bindText or an unboxing bindLong.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getSchemaVersion() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSchemaVersion());
        }
        if (entity.getAccountScope() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getAccountScope());
        }
        if (entity.getEncryptedTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getEncryptedTitle());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getStatus());
        }
        if (entity.getPreferredModelId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPreferredModelId());
        }
        if (entity.getAgentXSessionId() == null) {
          statement.bindNull(7);
        } else {
          // agentXSessionId is a boxed Long; the null test above guards the unboxing into
          // bindLong, and NULL here is what linkAgentXSession later replaces with a number.
          statement.bindLong(7, entity.getAgentXSessionId());
        }
        if (entity.getChatPlatformSessionId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getChatPlatformSessionId());
        }
        if (entity.getAgentXAddressFingerprint() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getAgentXAddressFingerprint());
        }
        // The three timestamps have no null branch: the readers below rebuild them as primitive
        // longs, so a conversation always stores a number in these columns, possibly 0.
        statement.bindLong(10, entity.getCreatedAtMs());
        statement.bindLong(11, entity.getUpdatedAtMs());
        statement.bindLong(12, entity.getLastMessageAtMs());
        // remoteRevision is nullable and stored as an integer when present.
        if (entity.getRemoteRevision() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getRemoteRevision());
        }
        if (entity.getSyncState() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getSyncState());
        }
        // A NULL deletedAtMs is what keeps a conversation visible to the queries that filter on
        // deletedAtMs IS NULL; inserting a row with this field set makes it born tombstoned.
        if (entity.getDeletedAtMs() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getDeletedAtMs());
        }
      }
    };
    // Same pattern for messages: twenty-one columns, bound at positions 1 to 21 in the order of
    // the column list.
    this.__insertAdapterOfChatMessageEntity = new EntityInsertAdapter<ChatMessageEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT applies here too, so a clashing message throws instead of overwriting the
        // stored one.
        return "INSERT OR ABORT INTO `messages` (`id`,`schemaVersion`,`conversationId`,`turnId`,`localSeq`,`role`,`encryptedContent`,`encryptedMetadata`,`metadataVersion`,`status`,`source`,`modelId`,`modelVersion`,`agentXMessageId`,`agentXRunId`,`serverSeq`,`remoteRevision`,`syncState`,`createdAtMs`,`updatedAtMs`,`deletedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ChatMessageEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getSchemaVersion() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSchemaVersion());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getConversationId());
        }
        if (entity.getTurnId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTurnId());
        }
        // localSeq is bound without a null check; it is the ordering key that maxLocalSequence,
        // messagePage and completedContext sort or aggregate on.
        statement.bindLong(5, entity.getLocalSeq());
        if (entity.getRole() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getRole());
        }
        if (entity.getEncryptedContent() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getEncryptedContent());
        }
        if (entity.getEncryptedMetadata() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getEncryptedMetadata());
        }
        // metadataVersion is an int widened to long for binding; the readers narrow it back with
        // an (int) cast.
        statement.bindLong(9, entity.getMetadataVersion());
        if (entity.getStatus() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getStatus());
        }
        if (entity.getSource() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getSource());
        }
        if (entity.getModelId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getModelId());
        }
        if (entity.getModelVersion() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getModelVersion());
        }
        if (entity.getAgentXMessageId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getAgentXMessageId());
        }
        if (entity.getAgentXRunId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getAgentXRunId());
        }
        // serverSeq and remoteRevision are nullable longs, bound as NULL until a value is known.
        if (entity.getServerSeq() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getServerSeq());
        }
        if (entity.getRemoteRevision() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getRemoteRevision());
        }
        if (entity.getSyncState() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getSyncState());
        }
        // createdAtMs and updatedAtMs are always numbers; deletedAtMs below follows the same
        // NULL-means-live rule as for conversations.
        statement.bindLong(19, entity.getCreatedAtMs());
        statement.bindLong(20, entity.getUpdatedAtMs());
        if (entity.getDeletedAtMs() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getDeletedAtMs());
        }
      }
    };
  }

  // Writes one conversation inside a transaction. A constraint clash throws out of performBlocking
  // and leaves nothing written; the lambda returns null only because performBlocking must yield a
  // value.
  @Override
  public void insertConversation(final ConversationEntity conversation) {
    // Arguments are the database, read-only false and in-transaction true, the form every write
    // method here uses.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfConversationEntity.insert(_connection, conversation);
      return null;
    });
  }

  // Inserts a list of messages in one transaction; the adapter binds and steps each element in
  // turn on the same connection. If, say, the third of five messages aborts, the exception escapes
  // the transaction, it is rolled back, and none of the five remain. An empty list inserts
  // nothing.
  @Override
  public void insertMessages(final List<ChatMessageEntity> messages) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfChatMessageEntity.insert(_connection, messages);
      return null;
    });
  }

  // Returns the most recently updated live conversation in a scope that has the given status, or
  // null when none match. A null accountScope or status binds SQL NULL, and since NULL = NULL is
  // not true in SQL, such a call always returns null. Rows with equal updatedAtMs have no defined
  // order between them.
  @Override
  public ConversationEntity latestConversation(final String accountScope, final String status) {
    final String _sql = "SELECT * FROM conversations WHERE accountScope = ? AND status = ? AND deletedAtMs IS NULL ORDER BY updatedAtMs DESC LIMIT 1";
    // Read-only with no explicit transaction; the single SELECT still sees a consistent view for
    // its own duration.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The statement belongs to this call only and is closed in the finally block below, even
      // when binding or reading throws.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Bind order follows the two placeholders: scope at 1, status at 2.
        if (accountScope == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, accountScope);
        }
        if (status == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, status);
        }
        // Indexes are looked up by name once per call because the query uses SELECT *;
        // getColumnIndexOrThrow throws if a column is missing from the result, so a schema without
        // one of these fields fails here before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfAccountScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountScope");
        final int _columnIndexOfEncryptedTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedTitle");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfPreferredModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "preferredModelId");
        final int _columnIndexOfAgentXSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXSessionId");
        final int _columnIndexOfChatPlatformSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatPlatformSessionId");
        final int _columnIndexOfAgentXAddressFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXAddressFingerprint");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfLastMessageAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageAtMs");
        final int _columnIndexOfRemoteRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRevision");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeletedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAtMs");
        final ConversationEntity _result;
        // The first step moves to the first result row; false means nothing matched and yields
        // null rather than an exception. With LIMIT 1 a second step is never needed.
        if (_stmt.step()) {
          final String _tmpId;
          // Text columns are checked with isNull first so that a SQL NULL becomes a Java null in
          // the entity.
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpSchemaVersion;
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null;
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion);
          }
          final String _tmpAccountScope;
          if (_stmt.isNull(_columnIndexOfAccountScope)) {
            _tmpAccountScope = null;
          } else {
            _tmpAccountScope = _stmt.getText(_columnIndexOfAccountScope);
          }
          final String _tmpEncryptedTitle;
          if (_stmt.isNull(_columnIndexOfEncryptedTitle)) {
            _tmpEncryptedTitle = null;
          } else {
            _tmpEncryptedTitle = _stmt.getText(_columnIndexOfEncryptedTitle);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpPreferredModelId;
          if (_stmt.isNull(_columnIndexOfPreferredModelId)) {
            _tmpPreferredModelId = null;
          } else {
            _tmpPreferredModelId = _stmt.getText(_columnIndexOfPreferredModelId);
          }
          // agentXSessionId is read as a boxed Long, keeping NULL distinct from a stored 0.
          final Long _tmpAgentXSessionId;
          if (_stmt.isNull(_columnIndexOfAgentXSessionId)) {
            _tmpAgentXSessionId = null;
          } else {
            _tmpAgentXSessionId = _stmt.getLong(_columnIndexOfAgentXSessionId);
          }
          final String _tmpChatPlatformSessionId;
          if (_stmt.isNull(_columnIndexOfChatPlatformSessionId)) {
            _tmpChatPlatformSessionId = null;
          } else {
            _tmpChatPlatformSessionId = _stmt.getText(_columnIndexOfChatPlatformSessionId);
          }
          final String _tmpAgentXAddressFingerprint;
          if (_stmt.isNull(_columnIndexOfAgentXAddressFingerprint)) {
            _tmpAgentXAddressFingerprint = null;
          } else {
            _tmpAgentXAddressFingerprint = _stmt.getText(_columnIndexOfAgentXAddressFingerprint);
          }
          // Timestamps are read without an isNull check; SQLite's integer read of a NULL cell
          // gives 0, so a NULL here would appear as 0 rather than null.
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final long _tmpLastMessageAtMs;
          _tmpLastMessageAtMs = _stmt.getLong(_columnIndexOfLastMessageAtMs);
          final Long _tmpRemoteRevision;
          if (_stmt.isNull(_columnIndexOfRemoteRevision)) {
            _tmpRemoteRevision = null;
          } else {
            _tmpRemoteRevision = _stmt.getLong(_columnIndexOfRemoteRevision);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final Long _tmpDeletedAtMs;
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null;
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs);
          }
          // Arguments follow the entity constructor's order, which matches the INSERT column
          // order; several neighbours are Strings, so swapping two of them would compile and
          // quietly misplace data.
          _result = new ConversationEntity(_tmpId,_tmpSchemaVersion,_tmpAccountScope,_tmpEncryptedTitle,_tmpStatus,_tmpPreferredModelId,_tmpAgentXSessionId,_tmpChatPlatformSessionId,_tmpAgentXAddressFingerprint,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpLastMessageAtMs,_tmpRemoteRevision,_tmpSyncState,_tmpDeletedAtMs);
        } else {
          _result = null;
        }
        // The entity or null leaves the lambda and becomes the return value of performBlocking.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Looks up a conversation by id within one scope. Unlike latestConversation it has no
  // deletedAtMs filter, so a tombstoned conversation is still returned, with deletedAtMs set. An
  // id stored under another scope gives null, exactly like an unknown id.
  @Override
  public ConversationEntity conversation(final String conversationId, final String accountScope) {
    final String _sql = "SELECT * FROM conversations WHERE id = ? AND accountScope = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Bind order follows the SQL: id at 1, scope at 2.
        if (conversationId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, conversationId);
        }
        if (accountScope == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, accountScope);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfAccountScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountScope");
        final int _columnIndexOfEncryptedTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedTitle");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfPreferredModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "preferredModelId");
        final int _columnIndexOfAgentXSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXSessionId");
        final int _columnIndexOfChatPlatformSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatPlatformSessionId");
        final int _columnIndexOfAgentXAddressFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXAddressFingerprint");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfLastMessageAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageAtMs");
        final int _columnIndexOfRemoteRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRevision");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeletedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAtMs");
        final ConversationEntity _result;
        // Same single-row mapping as latestConversation; null when nothing matched.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpSchemaVersion;
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null;
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion);
          }
          final String _tmpAccountScope;
          if (_stmt.isNull(_columnIndexOfAccountScope)) {
            _tmpAccountScope = null;
          } else {
            _tmpAccountScope = _stmt.getText(_columnIndexOfAccountScope);
          }
          final String _tmpEncryptedTitle;
          if (_stmt.isNull(_columnIndexOfEncryptedTitle)) {
            _tmpEncryptedTitle = null;
          } else {
            _tmpEncryptedTitle = _stmt.getText(_columnIndexOfEncryptedTitle);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpPreferredModelId;
          if (_stmt.isNull(_columnIndexOfPreferredModelId)) {
            _tmpPreferredModelId = null;
          } else {
            _tmpPreferredModelId = _stmt.getText(_columnIndexOfPreferredModelId);
          }
          final Long _tmpAgentXSessionId;
          if (_stmt.isNull(_columnIndexOfAgentXSessionId)) {
            _tmpAgentXSessionId = null;
          } else {
            _tmpAgentXSessionId = _stmt.getLong(_columnIndexOfAgentXSessionId);
          }
          final String _tmpChatPlatformSessionId;
          if (_stmt.isNull(_columnIndexOfChatPlatformSessionId)) {
            _tmpChatPlatformSessionId = null;
          } else {
            _tmpChatPlatformSessionId = _stmt.getText(_columnIndexOfChatPlatformSessionId);
          }
          final String _tmpAgentXAddressFingerprint;
          if (_stmt.isNull(_columnIndexOfAgentXAddressFingerprint)) {
            _tmpAgentXAddressFingerprint = null;
          } else {
            _tmpAgentXAddressFingerprint = _stmt.getText(_columnIndexOfAgentXAddressFingerprint);
          }
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final long _tmpLastMessageAtMs;
          _tmpLastMessageAtMs = _stmt.getLong(_columnIndexOfLastMessageAtMs);
          final Long _tmpRemoteRevision;
          if (_stmt.isNull(_columnIndexOfRemoteRevision)) {
            _tmpRemoteRevision = null;
          } else {
            _tmpRemoteRevision = _stmt.getLong(_columnIndexOfRemoteRevision);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final Long _tmpDeletedAtMs;
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null;
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs);
          }
          _result = new ConversationEntity(_tmpId,_tmpSchemaVersion,_tmpAccountScope,_tmpEncryptedTitle,_tmpStatus,_tmpPreferredModelId,_tmpAgentXSessionId,_tmpChatPlatformSessionId,_tmpAgentXAddressFingerprint,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpLastMessageAtMs,_tmpRemoteRevision,_tmpSyncState,_tmpDeletedAtMs);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Finds one conversation in a scope linked to the given chatPlatformSessionId whose
  // agentXAddressFingerprint is one of the supplied fingerprints. The SQL is built per call
  // because the IN list needs one placeholder per fingerprint, so its text changes with the list
  // size. There is no deletedAtMs filter, so tombstoned rows can be returned.
  @Override
  public ConversationEntity remoteConversation(final String accountScope,
      final String chatPlatformSessionId, final List<String> addressFingerprints,
      final String preferredFingerprint) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // Scope and session id take the two fixed placeholders at positions 1 and 2; the IN list
    // follows them.
    _stringBuilder.append("SELECT * FROM conversations WHERE accountScope = ? AND chatPlatformSessionId = ? AND agentXAddressFingerprint IN (");
    // An empty list yields IN (), which SQLite treats as an empty set, so the query returns no row
    // and the method returns null without error.
    final int _inputSize = addressFingerprints.size();
    // Appends one ? per fingerprint, separated by commas: three fingerprints give ?,?,?.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Rows matching the preferred fingerprint sort first, then the oldest conversation wins.
    _stringBuilder.append(") ORDER BY CASE WHEN agentXAddressFingerprint = ");
    // The preferred fingerprint gets its own placeholder after the IN list. When it is null, the
    // comparison is NULL, the CASE falls to ELSE 1 for every row, and ordering reduces to
    // createdAtMs then id; id ASC settles rows created in the same millisecond, so repeated calls
    // pick the same row.
    _stringBuilder.append("?");
    _stringBuilder.append(" THEN 0 ELSE 1 END, createdAtMs ASC, id ASC LIMIT 1");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Positions run scope at 1, session id at 2, fingerprints from 3 onward, then the
        // preferred fingerprint last.
        int _argIndex = 1;
        if (accountScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountScope);
        }
        _argIndex = 2;
        if (chatPlatformSessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, chatPlatformSessionId);
        }
        _argIndex = 3;
        // Each fingerprint takes the next position; a null entry binds NULL, which can never equal
        // a stored value under IN.
        for (String _item : addressFingerprints) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // Set explicitly instead of trusting the loop's end value; both equal 3 + n. With two
        // fingerprints, positions 3 and 4 are filled, the loop leaves 5, and 3 + 2 = 5 binds the
        // preferred fingerprint.
        _argIndex = 3 + _inputSize;
        if (preferredFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, preferredFingerprint);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfAccountScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountScope");
        final int _columnIndexOfEncryptedTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedTitle");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfPreferredModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "preferredModelId");
        final int _columnIndexOfAgentXSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXSessionId");
        final int _columnIndexOfChatPlatformSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatPlatformSessionId");
        final int _columnIndexOfAgentXAddressFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXAddressFingerprint");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfLastMessageAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageAtMs");
        final int _columnIndexOfRemoteRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRevision");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeletedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAtMs");
        final ConversationEntity _result;
        // One step gives the first row of the ordered result, or none, which yields null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpSchemaVersion;
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null;
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion);
          }
          final String _tmpAccountScope;
          if (_stmt.isNull(_columnIndexOfAccountScope)) {
            _tmpAccountScope = null;
          } else {
            _tmpAccountScope = _stmt.getText(_columnIndexOfAccountScope);
          }
          final String _tmpEncryptedTitle;
          if (_stmt.isNull(_columnIndexOfEncryptedTitle)) {
            _tmpEncryptedTitle = null;
          } else {
            _tmpEncryptedTitle = _stmt.getText(_columnIndexOfEncryptedTitle);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpPreferredModelId;
          if (_stmt.isNull(_columnIndexOfPreferredModelId)) {
            _tmpPreferredModelId = null;
          } else {
            _tmpPreferredModelId = _stmt.getText(_columnIndexOfPreferredModelId);
          }
          final Long _tmpAgentXSessionId;
          if (_stmt.isNull(_columnIndexOfAgentXSessionId)) {
            _tmpAgentXSessionId = null;
          } else {
            _tmpAgentXSessionId = _stmt.getLong(_columnIndexOfAgentXSessionId);
          }
          final String _tmpChatPlatformSessionId;
          if (_stmt.isNull(_columnIndexOfChatPlatformSessionId)) {
            _tmpChatPlatformSessionId = null;
          } else {
            _tmpChatPlatformSessionId = _stmt.getText(_columnIndexOfChatPlatformSessionId);
          }
          final String _tmpAgentXAddressFingerprint;
          if (_stmt.isNull(_columnIndexOfAgentXAddressFingerprint)) {
            _tmpAgentXAddressFingerprint = null;
          } else {
            _tmpAgentXAddressFingerprint = _stmt.getText(_columnIndexOfAgentXAddressFingerprint);
          }
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final long _tmpLastMessageAtMs;
          _tmpLastMessageAtMs = _stmt.getLong(_columnIndexOfLastMessageAtMs);
          final Long _tmpRemoteRevision;
          if (_stmt.isNull(_columnIndexOfRemoteRevision)) {
            _tmpRemoteRevision = null;
          } else {
            _tmpRemoteRevision = _stmt.getLong(_columnIndexOfRemoteRevision);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final Long _tmpDeletedAtMs;
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null;
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs);
          }
          _result = new ConversationEntity(_tmpId,_tmpSchemaVersion,_tmpAccountScope,_tmpEncryptedTitle,_tmpStatus,_tmpPreferredModelId,_tmpAgentXSessionId,_tmpChatPlatformSessionId,_tmpAgentXAddressFingerprint,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpLastMessageAtMs,_tmpRemoteRevision,_tmpSyncState,_tmpDeletedAtMs);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists the live conversations of a scope, newest updatedAtMs first, whatever their status, with
  // at most limit rows. In SQLite a LIMIT of 0 returns nothing and a negative LIMIT means no upper
  // bound.
  @Override
  public List<ConversationEntity> recentConversations(final String accountScope, final int limit) {
    final String _sql = "SELECT * FROM conversations WHERE accountScope = ? AND deletedAtMs IS NULL ORDER BY updatedAtMs DESC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountScope);
        }
        _argIndex = 2;
        // limit is bound as an integer at position 2, after the scope.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfAccountScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountScope");
        final int _columnIndexOfEncryptedTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedTitle");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfPreferredModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "preferredModelId");
        final int _columnIndexOfAgentXSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXSessionId");
        final int _columnIndexOfChatPlatformSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatPlatformSessionId");
        final int _columnIndexOfAgentXAddressFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXAddressFingerprint");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfLastMessageAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageAtMs");
        final int _columnIndexOfRemoteRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRevision");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfDeletedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAtMs");
        // Starts empty and is returned as an empty list, never null, when nothing matches.
        final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
        // Steps through every row; the column indexes found above are reused for each row, and
        // each iteration builds a fresh entity.
        while (_stmt.step()) {
          final ConversationEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpSchemaVersion;
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null;
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion);
          }
          final String _tmpAccountScope;
          if (_stmt.isNull(_columnIndexOfAccountScope)) {
            _tmpAccountScope = null;
          } else {
            _tmpAccountScope = _stmt.getText(_columnIndexOfAccountScope);
          }
          final String _tmpEncryptedTitle;
          if (_stmt.isNull(_columnIndexOfEncryptedTitle)) {
            _tmpEncryptedTitle = null;
          } else {
            _tmpEncryptedTitle = _stmt.getText(_columnIndexOfEncryptedTitle);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpPreferredModelId;
          if (_stmt.isNull(_columnIndexOfPreferredModelId)) {
            _tmpPreferredModelId = null;
          } else {
            _tmpPreferredModelId = _stmt.getText(_columnIndexOfPreferredModelId);
          }
          final Long _tmpAgentXSessionId;
          if (_stmt.isNull(_columnIndexOfAgentXSessionId)) {
            _tmpAgentXSessionId = null;
          } else {
            _tmpAgentXSessionId = _stmt.getLong(_columnIndexOfAgentXSessionId);
          }
          final String _tmpChatPlatformSessionId;
          if (_stmt.isNull(_columnIndexOfChatPlatformSessionId)) {
            _tmpChatPlatformSessionId = null;
          } else {
            _tmpChatPlatformSessionId = _stmt.getText(_columnIndexOfChatPlatformSessionId);
          }
          final String _tmpAgentXAddressFingerprint;
          if (_stmt.isNull(_columnIndexOfAgentXAddressFingerprint)) {
            _tmpAgentXAddressFingerprint = null;
          } else {
            _tmpAgentXAddressFingerprint = _stmt.getText(_columnIndexOfAgentXAddressFingerprint);
          }
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final long _tmpLastMessageAtMs;
          _tmpLastMessageAtMs = _stmt.getLong(_columnIndexOfLastMessageAtMs);
          final Long _tmpRemoteRevision;
          if (_stmt.isNull(_columnIndexOfRemoteRevision)) {
            _tmpRemoteRevision = null;
          } else {
            _tmpRemoteRevision = _stmt.getLong(_columnIndexOfRemoteRevision);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final Long _tmpDeletedAtMs;
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null;
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs);
          }
          _item = new ConversationEntity(_tmpId,_tmpSchemaVersion,_tmpAccountScope,_tmpEncryptedTitle,_tmpStatus,_tmpPreferredModelId,_tmpAgentXSessionId,_tmpChatPlatformSessionId,_tmpAgentXAddressFingerprint,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpLastMessageAtMs,_tmpRemoteRevision,_tmpSyncState,_tmpDeletedAtMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the highest localSeq in a conversation, counting tombstoned messages as well because
  // there is no deletedAtMs filter. COALESCE turns the NULL that MAX gives over no rows into 0.
  // With seqs 1, 2 and 3 where 3 is tombstoned, the result is 3, so a value computed as result + 1
  // is 4 and does not collide with the deleted row.
  @Override
  public long maxLocalSequence(final String conversationId) {
    final String _sql = "SELECT COALESCE(MAX(localSeq), 0) FROM messages WHERE conversationId = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (conversationId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, conversationId);
        }
        final long _result;
        // An aggregate always yields one row, so the else branch only guards an unexpected empty
        // result; the value sits in column 0, the single expression selected.
        if (_stmt.step()) {
          _result = _stmt.getLong(0);
        } else {
          _result = 0L;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts only live messages of a conversation; a null conversationId counts 0.
  @Override
  public int visibleMessageCount(final String conversationId) {
    final String _sql = "SELECT COUNT(*) FROM messages WHERE conversationId = ? AND deletedAtMs IS NULL";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (conversationId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, conversationId);
        }
        final int _result;
        if (_stmt.step()) {
          // COUNT(*) comes back as a long and is narrowed to the int return type.
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Fetches a live message by id only if it belongs to the given conversation and has role
  // 'assistant'; a user message, or the same id under another conversation, gives null. The role
  // is a literal in the SQL, not a parameter, so it cannot be varied by the caller.
  @Override
  public ChatMessageEntity assistantMessage(final String id, final String conversationId) {
    final String _sql = "SELECT * FROM messages WHERE id = ? AND conversationId = ? AND role = 'assistant' AND deletedAtMs IS NULL";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (id == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, id);
        }
        if (conversationId == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, conversationId);
        }
        // Indexes of all twenty-one message columns, looked up by name in the same order as the
        // message INSERT.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfTurnId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "turnId");
        final int _columnIndexOfLocalSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localSeq");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfEncryptedContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedContent");
        final int _columnIndexOfEncryptedMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedMetadata");
        final int _columnIndexOfMetadataVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metadataVersion");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
        final int _columnIndexOfModelVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelVersion");
        final int _columnIndexOfAgentXMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXMessageId");
        final int _columnIndexOfAgentXRunId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXRunId");
        final int _columnIndexOfServerSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverSeq");
        final int _columnIndexOfRemoteRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRevision");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfDeletedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAtMs");
        final ChatMessageEntity _result;
        // There is no LIMIT, but only one step is taken, so at most the first matching row is
        // mapped.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpSchemaVersion;
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null;
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpTurnId;
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null;
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId);
          }
          final long _tmpLocalSeq;
          // localSeq has no null check and is read as a primitive long.
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq);
          final String _tmpRole;
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null;
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole);
          }
          final String _tmpEncryptedContent;
          if (_stmt.isNull(_columnIndexOfEncryptedContent)) {
            _tmpEncryptedContent = null;
          } else {
            _tmpEncryptedContent = _stmt.getText(_columnIndexOfEncryptedContent);
          }
          final String _tmpEncryptedMetadata;
          if (_stmt.isNull(_columnIndexOfEncryptedMetadata)) {
            _tmpEncryptedMetadata = null;
          } else {
            _tmpEncryptedMetadata = _stmt.getText(_columnIndexOfEncryptedMetadata);
          }
          final int _tmpMetadataVersion;
          // The stored integer is narrowed with (int) to fit the entity's int field.
          _tmpMetadataVersion = (int) (_stmt.getLong(_columnIndexOfMetadataVersion));
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpModelId;
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null;
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId);
          }
          final String _tmpModelVersion;
          if (_stmt.isNull(_columnIndexOfModelVersion)) {
            _tmpModelVersion = null;
          } else {
            _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion);
          }
          final String _tmpAgentXMessageId;
          if (_stmt.isNull(_columnIndexOfAgentXMessageId)) {
            _tmpAgentXMessageId = null;
          } else {
            _tmpAgentXMessageId = _stmt.getText(_columnIndexOfAgentXMessageId);
          }
          final String _tmpAgentXRunId;
          if (_stmt.isNull(_columnIndexOfAgentXRunId)) {
            _tmpAgentXRunId = null;
          } else {
            _tmpAgentXRunId = _stmt.getText(_columnIndexOfAgentXRunId);
          }
          // serverSeq stays a boxed Long so that NULL remains distinguishable from 0.
          final Long _tmpServerSeq;
          if (_stmt.isNull(_columnIndexOfServerSeq)) {
            _tmpServerSeq = null;
          } else {
            _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq);
          }
          final Long _tmpRemoteRevision;
          if (_stmt.isNull(_columnIndexOfRemoteRevision)) {
            _tmpRemoteRevision = null;
          } else {
            _tmpRemoteRevision = _stmt.getLong(_columnIndexOfRemoteRevision);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final Long _tmpDeletedAtMs;
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null;
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs);
          }
          // Arguments follow the message column order of the INSERT adapter; many are Strings, so
          // the order must be kept by hand.
          _result = new ChatMessageEntity(_tmpId,_tmpSchemaVersion,_tmpConversationId,_tmpTurnId,_tmpLocalSeq,_tmpRole,_tmpEncryptedContent,_tmpEncryptedMetadata,_tmpMetadataVersion,_tmpStatus,_tmpSource,_tmpModelId,_tmpModelVersion,_tmpAgentXMessageId,_tmpAgentXRunId,_tmpServerSeq,_tmpRemoteRevision,_tmpSyncState,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpDeletedAtMs);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns one page of live messages, newest localSeq first. OFFSET counts rows skipped from the
  // newest end: limit 20 with offset 0 gives the 20 newest, limit 20 with offset 20 the next 20
  // older ones. Because the offset counts rows, a message inserted or tombstoned between two calls
  // shifts later pages by one row.
  @Override
  public List<ChatMessageEntity> messagePage(final String conversationId, final int limit,
      final int offset) {
    final String _sql = "SELECT * FROM messages WHERE conversationId = ? AND deletedAtMs IS NULL ORDER BY localSeq DESC LIMIT ? OFFSET ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _argIndex = 2;
        // limit and offset take positions 2 and 3, in the order LIMIT ? OFFSET ? appears in the
        // SQL.
        _stmt.bindLong(_argIndex, limit);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfTurnId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "turnId");
        final int _columnIndexOfLocalSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localSeq");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfEncryptedContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedContent");
        final int _columnIndexOfEncryptedMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedMetadata");
        final int _columnIndexOfMetadataVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metadataVersion");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
        final int _columnIndexOfModelVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelVersion");
        final int _columnIndexOfAgentXMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXMessageId");
        final int _columnIndexOfAgentXRunId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXRunId");
        final int _columnIndexOfServerSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverSeq");
        final int _columnIndexOfRemoteRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRevision");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfDeletedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAtMs");
        final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>();
        // Rows arrive already in descending localSeq order and are appended in that order.
        while (_stmt.step()) {
          final ChatMessageEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpSchemaVersion;
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null;
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpTurnId;
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null;
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId);
          }
          final long _tmpLocalSeq;
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq);
          final String _tmpRole;
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null;
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole);
          }
          final String _tmpEncryptedContent;
          if (_stmt.isNull(_columnIndexOfEncryptedContent)) {
            _tmpEncryptedContent = null;
          } else {
            _tmpEncryptedContent = _stmt.getText(_columnIndexOfEncryptedContent);
          }
          final String _tmpEncryptedMetadata;
          if (_stmt.isNull(_columnIndexOfEncryptedMetadata)) {
            _tmpEncryptedMetadata = null;
          } else {
            _tmpEncryptedMetadata = _stmt.getText(_columnIndexOfEncryptedMetadata);
          }
          final int _tmpMetadataVersion;
          _tmpMetadataVersion = (int) (_stmt.getLong(_columnIndexOfMetadataVersion));
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpModelId;
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null;
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId);
          }
          final String _tmpModelVersion;
          if (_stmt.isNull(_columnIndexOfModelVersion)) {
            _tmpModelVersion = null;
          } else {
            _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion);
          }
          final String _tmpAgentXMessageId;
          if (_stmt.isNull(_columnIndexOfAgentXMessageId)) {
            _tmpAgentXMessageId = null;
          } else {
            _tmpAgentXMessageId = _stmt.getText(_columnIndexOfAgentXMessageId);
          }
          final String _tmpAgentXRunId;
          if (_stmt.isNull(_columnIndexOfAgentXRunId)) {
            _tmpAgentXRunId = null;
          } else {
            _tmpAgentXRunId = _stmt.getText(_columnIndexOfAgentXRunId);
          }
          final Long _tmpServerSeq;
          if (_stmt.isNull(_columnIndexOfServerSeq)) {
            _tmpServerSeq = null;
          } else {
            _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq);
          }
          final Long _tmpRemoteRevision;
          if (_stmt.isNull(_columnIndexOfRemoteRevision)) {
            _tmpRemoteRevision = null;
          } else {
            _tmpRemoteRevision = _stmt.getLong(_columnIndexOfRemoteRevision);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final Long _tmpDeletedAtMs;
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null;
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs);
          }
          _item = new ChatMessageEntity(_tmpId,_tmpSchemaVersion,_tmpConversationId,_tmpTurnId,_tmpLocalSeq,_tmpRole,_tmpEncryptedContent,_tmpEncryptedMetadata,_tmpMetadataVersion,_tmpStatus,_tmpSource,_tmpModelId,_tmpModelVersion,_tmpAgentXMessageId,_tmpAgentXRunId,_tmpServerSeq,_tmpRemoteRevision,_tmpSyncState,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpDeletedAtMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the newest live messages of a conversation that have the given status and a role from
  // the list, newest localSeq first, with at most limit rows. The SQL is built per call for the
  // variable-length IN list, with the LIMIT placeholder placed last.
  @Override
  public List<ChatMessageEntity> completedContext(final String conversationId, final String status,
      final List<String> roles, final int limit) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // conversationId and status take positions 1 and 2 before the IN list.
    _stringBuilder.append("SELECT * FROM messages WHERE conversationId = ? AND status = ? AND role IN (");
    // An empty roles list yields IN (), which matches nothing, so the result is an empty list.
    final int _inputSize = roles.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The LIMIT placeholder is appended after the IN list, so its position depends on the number
    // of roles.
    _stringBuilder.append(") AND deletedAtMs IS NULL ORDER BY localSeq DESC LIMIT ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _argIndex = 2;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 3;
        // Roles fill positions 3 onward, one per element; a null role binds NULL and matches
        // nothing.
        for (String _item : roles) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // With roles ["user", "assistant"], positions 3 and 4 hold the roles and limit binds at 3
        // + 2 = 5.
        _argIndex = 3 + _inputSize;
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfTurnId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "turnId");
        final int _columnIndexOfLocalSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localSeq");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfEncryptedContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedContent");
        final int _columnIndexOfEncryptedMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedMetadata");
        final int _columnIndexOfMetadataVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metadataVersion");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
        final int _columnIndexOfModelVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelVersion");
        final int _columnIndexOfAgentXMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXMessageId");
        final int _columnIndexOfAgentXRunId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXRunId");
        final int _columnIndexOfServerSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverSeq");
        final int _columnIndexOfRemoteRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRevision");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfDeletedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAtMs");
        final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>();
        // Each row becomes one entity, in the descending order the SQL returns.
        while (_stmt.step()) {
          final ChatMessageEntity _item_1;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpSchemaVersion;
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null;
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpTurnId;
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null;
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId);
          }
          final long _tmpLocalSeq;
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq);
          final String _tmpRole;
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null;
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole);
          }
          final String _tmpEncryptedContent;
          if (_stmt.isNull(_columnIndexOfEncryptedContent)) {
            _tmpEncryptedContent = null;
          } else {
            _tmpEncryptedContent = _stmt.getText(_columnIndexOfEncryptedContent);
          }
          final String _tmpEncryptedMetadata;
          if (_stmt.isNull(_columnIndexOfEncryptedMetadata)) {
            _tmpEncryptedMetadata = null;
          } else {
            _tmpEncryptedMetadata = _stmt.getText(_columnIndexOfEncryptedMetadata);
          }
          final int _tmpMetadataVersion;
          _tmpMetadataVersion = (int) (_stmt.getLong(_columnIndexOfMetadataVersion));
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpModelId;
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null;
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId);
          }
          final String _tmpModelVersion;
          if (_stmt.isNull(_columnIndexOfModelVersion)) {
            _tmpModelVersion = null;
          } else {
            _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion);
          }
          final String _tmpAgentXMessageId;
          if (_stmt.isNull(_columnIndexOfAgentXMessageId)) {
            _tmpAgentXMessageId = null;
          } else {
            _tmpAgentXMessageId = _stmt.getText(_columnIndexOfAgentXMessageId);
          }
          final String _tmpAgentXRunId;
          if (_stmt.isNull(_columnIndexOfAgentXRunId)) {
            _tmpAgentXRunId = null;
          } else {
            _tmpAgentXRunId = _stmt.getText(_columnIndexOfAgentXRunId);
          }
          final Long _tmpServerSeq;
          if (_stmt.isNull(_columnIndexOfServerSeq)) {
            _tmpServerSeq = null;
          } else {
            _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq);
          }
          final Long _tmpRemoteRevision;
          if (_stmt.isNull(_columnIndexOfRemoteRevision)) {
            _tmpRemoteRevision = null;
          } else {
            _tmpRemoteRevision = _stmt.getLong(_columnIndexOfRemoteRevision);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final Long _tmpDeletedAtMs;
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null;
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs);
          }
          _item_1 = new ChatMessageEntity(_tmpId,_tmpSchemaVersion,_tmpConversationId,_tmpTurnId,_tmpLocalSeq,_tmpRole,_tmpEncryptedContent,_tmpEncryptedMetadata,_tmpMetadataVersion,_tmpStatus,_tmpSource,_tmpModelId,_tmpModelVersion,_tmpAgentXMessageId,_tmpAgentXRunId,_tmpServerSeq,_tmpRemoteRevision,_tmpSyncState,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpDeletedAtMs);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts live messages in a conversation that match both source and status. A null source or
  // status counts 0, because a comparison with NULL is never true.
  @Override
  public int completedMessageCountBySource(final String conversationId, final String source,
      final String status) {
    final String _sql = "SELECT COUNT(*) FROM messages WHERE conversationId = ? AND source = ? AND status = ? AND deletedAtMs IS NULL";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (conversationId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, conversationId);
        }
        if (source == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, source);
        }
        if (status == null) {
          _stmt.bindNull(3);
        } else {
          _stmt.bindText(3, status);
        }
        final int _result;
        // COUNT always returns one row; the else branch only guards an empty result.
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every live message of a conversation in full. There is no ORDER BY, so the order is
  // whatever SQLite produces. Tombstoned messages are excluded, so calling this again after
  // tombstoning some of them returns only those still live.
  @Override
  public List<ChatMessageEntity> messagesForDeletion(final String conversationId) {
    final String _sql = "SELECT * FROM messages WHERE conversationId = ? AND deletedAtMs IS NULL";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (conversationId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, conversationId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfTurnId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "turnId");
        final int _columnIndexOfLocalSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localSeq");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfEncryptedContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedContent");
        final int _columnIndexOfEncryptedMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedMetadata");
        final int _columnIndexOfMetadataVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metadataVersion");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfModelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelId");
        final int _columnIndexOfModelVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modelVersion");
        final int _columnIndexOfAgentXMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXMessageId");
        final int _columnIndexOfAgentXRunId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentXRunId");
        final int _columnIndexOfServerSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverSeq");
        final int _columnIndexOfRemoteRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRevision");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfUpdatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAtMs");
        final int _columnIndexOfDeletedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAtMs");
        final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>();
        // Builds one entity per live row with the same column mapping as the other message reads.
        while (_stmt.step()) {
          final ChatMessageEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpSchemaVersion;
          if (_stmt.isNull(_columnIndexOfSchemaVersion)) {
            _tmpSchemaVersion = null;
          } else {
            _tmpSchemaVersion = _stmt.getText(_columnIndexOfSchemaVersion);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpTurnId;
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null;
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId);
          }
          final long _tmpLocalSeq;
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq);
          final String _tmpRole;
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null;
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole);
          }
          final String _tmpEncryptedContent;
          if (_stmt.isNull(_columnIndexOfEncryptedContent)) {
            _tmpEncryptedContent = null;
          } else {
            _tmpEncryptedContent = _stmt.getText(_columnIndexOfEncryptedContent);
          }
          final String _tmpEncryptedMetadata;
          if (_stmt.isNull(_columnIndexOfEncryptedMetadata)) {
            _tmpEncryptedMetadata = null;
          } else {
            _tmpEncryptedMetadata = _stmt.getText(_columnIndexOfEncryptedMetadata);
          }
          final int _tmpMetadataVersion;
          _tmpMetadataVersion = (int) (_stmt.getLong(_columnIndexOfMetadataVersion));
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpModelId;
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null;
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId);
          }
          final String _tmpModelVersion;
          if (_stmt.isNull(_columnIndexOfModelVersion)) {
            _tmpModelVersion = null;
          } else {
            _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion);
          }
          final String _tmpAgentXMessageId;
          if (_stmt.isNull(_columnIndexOfAgentXMessageId)) {
            _tmpAgentXMessageId = null;
          } else {
            _tmpAgentXMessageId = _stmt.getText(_columnIndexOfAgentXMessageId);
          }
          final String _tmpAgentXRunId;
          if (_stmt.isNull(_columnIndexOfAgentXRunId)) {
            _tmpAgentXRunId = null;
          } else {
            _tmpAgentXRunId = _stmt.getText(_columnIndexOfAgentXRunId);
          }
          final Long _tmpServerSeq;
          if (_stmt.isNull(_columnIndexOfServerSeq)) {
            _tmpServerSeq = null;
          } else {
            _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq);
          }
          final Long _tmpRemoteRevision;
          if (_stmt.isNull(_columnIndexOfRemoteRevision)) {
            _tmpRemoteRevision = null;
          } else {
            _tmpRemoteRevision = _stmt.getLong(_columnIndexOfRemoteRevision);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final long _tmpUpdatedAtMs;
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs);
          final Long _tmpDeletedAtMs;
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null;
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs);
          }
          _item = new ChatMessageEntity(_tmpId,_tmpSchemaVersion,_tmpConversationId,_tmpTurnId,_tmpLocalSeq,_tmpRole,_tmpEncryptedContent,_tmpEncryptedMetadata,_tmpMetadataVersion,_tmpStatus,_tmpSource,_tmpModelId,_tmpModelVersion,_tmpAgentXMessageId,_tmpAgentXRunId,_tmpServerSeq,_tmpRemoteRevision,_tmpSyncState,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpDeletedAtMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Moves every live conversation of a scope from activeStatus to archivedStatus in one UPDATE,
  // stamping each with the same updatedAtMs and syncState. Returns the number of rows changed: 0
  // when none had activeStatus, and more than 1 when several did.
  @Override
  public int archiveActiveConversations(final String accountScope, final String activeStatus,
      final String archivedStatus, final long updatedAtMs, final String syncState) {
    // Tombstoned conversations keep their status because of the deletedAtMs IS NULL filter.
    final String _sql = "UPDATE conversations SET status = ?, updatedAtMs = ?, syncState = ? WHERE accountScope = ? AND status = ? AND deletedAtMs IS NULL";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Binding follows SQL order, not parameter order: the new values archivedStatus,
        // updatedAtMs and syncState fill positions 1 to 3, then the filters accountScope and
        // activeStatus fill 4 and 5. Swapping the two statuses would select rows by the archived
        // status instead.
        int _argIndex = 1;
        if (archivedStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, archivedStatus);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 3;
        if (syncState == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, syncState);
        }
        _argIndex = 4;
        if (accountScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountScope);
        }
        _argIndex = 5;
        if (activeStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, activeStatus);
        }
        // Runs the UPDATE; it returns no row, so the result of step is not used.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      // Read on the same connection inside the same transaction after the statement is closed, so
      // it reports the rows this UPDATE changed.
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    });
  }

  // Sets one conversation, matched by id and scope, to activeStatus with a new updatedAtMs and
  // syncState, whatever status it had before. A tombstoned conversation is not revived; the
  // deletedAtMs filter excludes it and the result is 0. Other conversations of the scope are
  // untouched here; archiveActiveConversations is a separate call.
  @Override
  public int activateConversation(final String conversationId, final String accountScope,
      final String activeStatus, final long updatedAtMs, final String syncState) {
    // The scope in the WHERE keeps an id from another account from being changed; such a call
    // returns 0.
    final String _sql = "UPDATE conversations SET status = ?, updatedAtMs = ?, syncState = ? WHERE id = ? AND accountScope = ? AND deletedAtMs IS NULL";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Positions 1 to 3 are the new values, 4 and 5 the id and scope filters.
        int _argIndex = 1;
        if (activeStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, activeStatus);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 3;
        if (syncState == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, syncState);
        }
        _argIndex = 4;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversationId);
        }
        _argIndex = 5;
        if (accountScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountScope);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    });
  }

  // Writes timestampMs into both updatedAtMs and lastMessageAtMs and sets syncState on the
  // conversation with this id. It matches by id only, with no scope or deletedAtMs filter, and
  // returns nothing, so an unknown id passes unnoticed.
  @Override
  public void touchConversation(final String id, final long timestampMs, final String modelId,
      final String syncState) {
    // COALESCE(?, preferredModelId) keeps the stored model when modelId is null: a row holding
    // "m1" stays "m1" when called with null and becomes "m2" when called with "m2".
    final String _sql = "UPDATE conversations SET updatedAtMs = ?, lastMessageAtMs = ?, preferredModelId = COALESCE(?, preferredModelId), syncState = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The same timestamp fills positions 1 and 2, so the two columns always end equal after
        // this call.
        _stmt.bindLong(_argIndex, timestampMs);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestampMs);
        _argIndex = 3;
        // A null modelId binds NULL, which COALESCE replaces with the current column value rather
        // than clearing it.
        if (modelId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, modelId);
        }
        _argIndex = 4;
        if (syncState == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, syncState);
        }
        _argIndex = 5;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Records a numeric session id and a fingerprint on the conversation with this id and bumps
  // updatedAtMs; syncState is left as it is. sessionId is a primitive long here, so this method
  // cannot set the column back to NULL. Nothing is returned, so an unknown id goes unnoticed.
  @Override
  public void linkAgentXSession(final String id, final long sessionId, final String fingerprint,
      final long updatedAtMs) {
    final String _sql = "UPDATE conversations SET agentXSessionId = ?, agentXAddressFingerprint = ?, updatedAtMs = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Bound directly with bindLong; there is no null path for this argument.
        _stmt.bindLong(_argIndex, sessionId);
        _argIndex = 2;
        if (fingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fingerprint);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 4;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Records the text session id and a fingerprint on the conversation with this id. Unlike
  // linkAgentXSession, a null sessionId binds NULL and clears the column. Both link methods write
  // agentXAddressFingerprint, so whichever runs last decides its stored value.
  @Override
  public void linkChatPlatformSession(final String id, final String sessionId,
      final String fingerprint, final long updatedAtMs) {
    final String _sql = "UPDATE conversations SET chatPlatformSessionId = ?, agentXAddressFingerprint = ?, updatedAtMs = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null session id is written as NULL, which also stops remoteConversation from finding
        // this row by session id.
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        _argIndex = 2;
        if (fingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fingerprint);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 4;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Rewrites an assistant message only if its current status still equals expectedStatus: content,
  // metadata, status, model fields, remote ids and updatedAtMs change together. Returns the
  // changed-row count, 0 when the id is unknown or the status has already moved on. The WHERE
  // checks only id and status, not role or deletedAtMs, and null arguments write NULL, since no
  // column is kept through COALESCE.
  @Override
  public int updateAssistantMessage(final String id, final String expectedStatus,
      final String encryptedContent, final String encryptedMetadata, final String status,
      final String modelId, final String modelVersion, final String agentXMessageId,
      final String agentXRunId, final long updatedAtMs) {
    final String _sql = "UPDATE messages SET encryptedContent = ?, encryptedMetadata = ?, status = ?, modelId = ?, modelVersion = ?, agentXMessageId = ?, agentXRunId = ?, updatedAtMs = ? WHERE id = ? AND status = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The eight new values take positions 1 to 8, then id at 9 and expectedStatus at 10.
        int _argIndex = 1;
        if (encryptedContent == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, encryptedContent);
        }
        _argIndex = 2;
        if (encryptedMetadata == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, encryptedMetadata);
        }
        _argIndex = 3;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 4;
        if (modelId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, modelId);
        }
        _argIndex = 5;
        if (modelVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, modelVersion);
        }
        _argIndex = 6;
        if (agentXMessageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, agentXMessageId);
        }
        _argIndex = 7;
        if (agentXRunId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, agentXRunId);
        }
        _argIndex = 8;
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 9;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 10;
        // A null expectedStatus binds NULL, and status = NULL is never true, so such a call
        // changes nothing and returns 0.
        if (expectedStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, expectedStatus);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      // A non-zero count means the expected status held and this write took effect.
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    });
  }

  // Same expected-status check as updateAssistantMessage, but only metadata, status and
  // updatedAtMs change; encryptedContent, the model fields and the remote ids keep their stored
  // values.
  @Override
  public int finalizeAssistantPreservingContent(final String id, final String expectedStatus,
      final String encryptedMetadata, final String status, final long updatedAtMs) {
    // id and expectedStatus take positions 4 and 5, after the three new values.
    final String _sql = "UPDATE messages SET encryptedMetadata = ?, status = ?, updatedAtMs = ? WHERE id = ? AND status = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (encryptedMetadata == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, encryptedMetadata);
        }
        _argIndex = 2;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 4;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 5;
        if (expectedStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, expectedStatus);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    });
  }

  // Moves a message from expectedStatus to status and bumps updatedAtMs. After a successful call,
  // a second call with the same expectedStatus returns 0, because the row no longer holds that
  // status.
  @Override
  public int transitionMessageStatus(final String messageId, final String expectedStatus,
      final String status, final long updatedAtMs) {
    final String _sql = "UPDATE messages SET status = ?, updatedAtMs = ? WHERE id = ? AND status = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        // The timestamp sits between the new status and the id because that is the order of the
        // placeholders in the SQL.
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 3;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, messageId);
        }
        _argIndex = 4;
        if (expectedStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, expectedStatus);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    });
  }

  // Rewrites every message whose status equals streamingStatus to interruptedStatus, across all
  // conversations and accounts and including tombstoned rows, since the WHERE has no other
  // condition. Returns the number of rows changed; 0 if none were in that status.
  @Override
  public int recoverInterrupted(final String streamingStatus, final String interruptedStatus,
      final long updatedAtMs) {
    final String _sql = "UPDATE messages SET status = ?, updatedAtMs = ? WHERE status = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The new status binds at 1, the timestamp at 2, and the status being searched for at 3.
        int _argIndex = 1;
        if (interruptedStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, interruptedStatus);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMs);
        _argIndex = 3;
        if (streamingStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, streamingStatus);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    });
  }

  // Soft-deletes one message by id: content and metadata are replaced by the given values, status
  // and syncState are set, and timestampMs goes into both updatedAtMs and deletedAtMs. The
  // deletedAtMs IS NULL guard lets it apply once; a second call returns 0 and keeps the first
  // deletion time. There is no conversation or scope check.
  @Override
  public int tombstoneMessage(final String id, final String encryptedContent,
      final String encryptedMetadata, final String status, final String syncState,
      final long timestampMs) {
    // Because the row stays in the table, its localSeq still counts in maxLocalSequence after this
    // update.
    final String _sql = "UPDATE messages SET encryptedContent = ?, encryptedMetadata = ?, status = ?, syncState = ?, updatedAtMs = ?, deletedAtMs = ? WHERE id = ? AND deletedAtMs IS NULL";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (encryptedContent == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, encryptedContent);
        }
        _argIndex = 2;
        if (encryptedMetadata == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, encryptedMetadata);
        }
        _argIndex = 3;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 4;
        if (syncState == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, syncState);
        }
        // Positions 5 and 6 receive the same timestamp, so a tombstoned message has updatedAtMs
        // equal to deletedAtMs.
        _argIndex = 5;
        _stmt.bindLong(_argIndex, timestampMs);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, timestampMs);
        _argIndex = 7;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    });
  }

  // Soft-deletes one conversation matched by id and scope: encryptedTitle is replaced, status and
  // syncState are set, and timestampMs fills both updatedAtMs and deletedAtMs. Returns 0 for an id
  // in another scope or one already tombstoned. The statement names only the conversations table;
  // live messages of this conversation can still be listed with messagesForDeletion.
  @Override
  public int tombstoneConversation(final String id, final String accountScope,
      final String encryptedTitle, final String status, final String syncState,
      final long timestampMs) {
    // Once deletedAtMs is set, latestConversation and recentConversations no longer return this
    // row, while conversation and remoteConversation still do.
    final String _sql = "UPDATE conversations SET encryptedTitle = ?, status = ?, syncState = ?, updatedAtMs = ?, deletedAtMs = ? WHERE id = ? AND accountScope = ? AND deletedAtMs IS NULL";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (encryptedTitle == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, encryptedTitle);
        }
        _argIndex = 2;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 3;
        if (syncState == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, syncState);
        }
        _argIndex = 4;
        // The same timestamp fills positions 4 and 5, mirroring tombstoneMessage.
        _stmt.bindLong(_argIndex, timestampMs);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, timestampMs);
        _argIndex = 6;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 7;
        if (accountScope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountScope);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    });
  }

  // Removes every conversation row of a scope, tombstoned or not, and returns how many rows were
  // deleted. This is the one method that removes rows instead of marking them.
  @Override
  public int hardDeleteAccount(final String accountScope) {
    // The statement names only the conversations table; no messages row is named by it.
    final String _sql = "DELETE FROM conversations WHERE accountScope = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A null scope binds NULL, which matches nothing, so no row is deleted and the result is
        // 0.
        if (accountScope == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, accountScope);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      // Counts the rows this DELETE removed, read on the same connection inside its transaction.
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    });
  }

  // Reports no type converters, which fits every column here being bound and read as plain text or
  // integer.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
