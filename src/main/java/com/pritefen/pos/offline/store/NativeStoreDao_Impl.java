/*
 * Caches per-scope data in a local SQLite database through Room and reads it back: staff bootstrap
 * and table snapshots, shared orders, shared drafts, and a log of store commands. Every write
 * passes an insert adapter or a prepared statement to DBUtil.performSuspending inside a write
 * transaction. Every read prepares a SELECT, binds its keys, maps the row or rows into entity
 * objects and closes the statement in a finally block. Command rows carry a text state: pending
 * and anyPending pick the oldest row still PREPARED, UNCERTAIN or AUTH_REQUIRED, finish moves such
 * a row to a caller-given state with a result, and resolveConflict turns CONFLICT rows into
 * RESOLVED.
 */
package com.pritefen.pos.offline.store;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each interface method returns Object because it is the Java form of a Kotlin suspend function.
 * The return is either the finished value or the coroutine suspension marker, and in the second
 * case the value arrives later through the Continuation argument.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NativeStoreDao_Impl implements NativeStoreDao {
  // Connections are borrowed from this database for the length of one performSuspending block. No
  // connection or statement is kept between calls, so each method stands alone.
  private final RoomDatabase __db;

  // The five adapters are built once in the constructor and reused for every insert. Each one
  // pairs a fixed INSERT text with a bind routine whose parameter indexes must match that text's
  // column order.
  private final EntityInsertAdapter<StaffScopeCache> __insertAdapterOfStaffScopeCache;

  // Writes one table snapshot per call. It uses the same REPLACE conflict rule and the same
  // three-column shape as the staff scope adapter.
  private final EntityInsertAdapter<NativeTableCache> __insertAdapterOfNativeTableCache;

  // Writes one cached order row. Its bind sets orderId as a plain number and binds the two text
  // columns as NULL when they are absent.
  private final EntityInsertAdapter<SharedOrderCache> __insertAdapterOfSharedOrderCache;

  // Writes one draft row. Its orderId is the only nullable numeric column that any adapter binds.
  private final EntityInsertAdapter<SharedDraft> __insertAdapterOfSharedDraft;

  // This is the only adapter that uses OR ABORT. A command row that hits a key conflict is refused
  // instead of silently replacing the earlier record.
  private final EntityInsertAdapter<NativeCommandRecord> __insertAdapterOfNativeCommandRecord;

  // The constructor only wires up the adapters and opens nothing. Opening connections and managing
  // transactions happen inside each method's performSuspending call.
  public NativeStoreDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfStaffScopeCache = new EntityInsertAdapter<StaffScopeCache>() {
      @Override
      protected String createQuery() {
        // OR REPLACE means that when the new row collides with an existing row on a unique or
        // primary key, SQLite deletes the old row and inserts this one. Saving the same scope
        // twice therefore keeps only the latest bootstrap.
        return "INSERT OR REPLACE INTO `staff_scopes` (`scopeKey`,`bootstrapJson`,`savedAtMillis`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final StaffScopeCache entity) {
        // A null Java field is bound as SQL NULL rather than skipped. Whether the insert then
        // succeeds depends on the table's column constraints.
        if (entity.getScopeKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getScopeKey());
        }
        if (entity.getBootstrapJson() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getBootstrapJson());
        }
        // savedAtMillis is a primitive long and cannot be null, so it is bound directly with no
        // null branch.
        statement.bindLong(3, entity.getSavedAtMillis());
      }
    };
    this.__insertAdapterOfNativeTableCache = new EntityInsertAdapter<NativeTableCache>() {
      @Override
      protected String createQuery() {
        // The query has the same three placeholders as the staff scope insert, with json in place
        // of bootstrapJson. Bind index 2 must stay aligned with that column.
        return "INSERT OR REPLACE INTO `table_cache` (`scopeKey`,`json`,`savedAtMillis`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NativeTableCache entity) {
        if (entity.getScopeKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getScopeKey());
        }
        if (entity.getJson() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getJson());
        }
        statement.bindLong(3, entity.getSavedAtMillis());
      }
    };
    this.__insertAdapterOfSharedOrderCache = new EntityInsertAdapter<SharedOrderCache>() {
      @Override
      protected String createQuery() {
        // The four placeholders are bound by position. Reordering the column list without changing
        // the bind indexes below would store values in the wrong columns.
        return "INSERT OR REPLACE INTO `shared_orders` (`scopeKey`,`orderId`,`revision`,`orderJson`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SharedOrderCache entity) {
        if (entity.getScopeKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getScopeKey());
        }
        // orderId is a primitive here, so every cached order row gets a numeric id. order() and
        // recentOrders() read it back with getLong and no null check.
        statement.bindLong(2, entity.getOrderId());
        if (entity.getRevision() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getRevision());
        }
        if (entity.getOrderJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getOrderJson());
        }
      }
    };
    this.__insertAdapterOfSharedDraft = new EntityInsertAdapter<SharedDraft>() {
      @Override
      protected String createQuery() {
        // Seven columns map to bind indexes 1 to 7 in exactly this order. tableId and
        // savedAtMillis are always numbers, and the other five may be NULL.
        return "INSERT OR REPLACE INTO `shared_drafts` (`scopeKey`,`draftKey`,`tableId`,`orderId`,`expectedRevision`,`payloadJson`,`savedAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SharedDraft entity) {
        if (entity.getScopeKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getScopeKey());
        }
        if (entity.getDraftKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDraftKey());
        }
        statement.bindLong(3, entity.getTableId());
        // A draft may have no order yet. A null orderId is stored as NULL, and draft() and
        // drafts() restore it as a null Long instead of 0 because they check isNull first.
        if (entity.getOrderId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getOrderId());
        }
        if (entity.getExpectedRevision() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getExpectedRevision());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPayloadJson());
        }
        statement.bindLong(7, entity.getSavedAtMillis());
      }
    };
    this.__insertAdapterOfNativeCommandRecord = new EntityInsertAdapter<NativeCommandRecord>() {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint conflict undo this statement and raise an error.
        // insertCommand therefore fails, instead of overwriting, when a command with a clashing
        // key already exists.
        return "INSERT OR ABORT INTO `store_commands` (`operationId`,`scopeKey`,`command`,`json`,`payloadSha256`,`state`,`draftKey`,`createdAtMillis`,`resultJson`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NativeCommandRecord entity) {
        if (entity.getOperationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getOperationId());
        }
        if (entity.getScopeKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getScopeKey());
        }
        if (entity.getCommand() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getCommand());
        }
        if (entity.getJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getJson());
        }
        if (entity.getPayloadSha256() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPayloadSha256());
        }
        if (entity.getState() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getState());
        }
        if (entity.getDraftKey() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getDraftKey());
        }
        // createdAtMillis sets the order used by pending, anyPending and lastCommand. Two commands
        // with equal values have no defined order between them in those queries.
        statement.bindLong(8, entity.getCreatedAtMillis());
        if (entity.getResultJson() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getResultJson());
        }
      }
    };
  }

  // Upserts the bootstrap snapshot for one scope and completes with Unit.
  @Override
  public Object saveBootstrap(final StaffScopeCache value, final Continuation<? super Unit> $completion) {
    // A null argument is rejected here, before any connection is taken, so no transaction starts
    // for it.
    if (value == null) throw new NullPointerException();
    // The flags ask for a writable connection (isReadOnly false) and run the insert inside a
    // transaction (inTransaction true). A failing insert is rolled back and its exception reaches
    // the caller through the continuation.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfStaffScopeCache.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Upserts the table snapshot for one scope, following the same steps as saveBootstrap.
  @Override
  public Object saveTables(final NativeTableCache value, final Continuation<? super Unit> $completion) {
    if (value == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfNativeTableCache.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Upserts one cached order through the REPLACE adapter, so a later save for the same key
  // replaces the earlier row.
  @Override
  public Object saveOrder(final SharedOrderCache value, final Continuation<? super Unit> $completion) {
    if (value == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfSharedOrderCache.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Upserts one draft. Any existing draft that collides on the table's keys is replaced whole, not
  // merged.
  @Override
  public Object saveDraft(final SharedDraft value, final Continuation<? super Unit> $completion) {
    if (value == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfSharedDraft.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Records a new command row. Unlike the save methods this does not replace: a key conflict makes
  // the call fail with an exception.
  @Override
  public Object insertCommand(final NativeCommandRecord value,
      final Continuation<? super Unit> $completion) {
    if (value == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfNativeCommandRecord.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns the cached bootstrap for a scope, or null when no row matches.
  @Override
  public Object bootstrap(final String scope,
      final Continuation<? super StaffScopeCache> $completion) {
    final String _sql = "SELECT * FROM staff_scopes WHERE scopeKey=?";
    // Reads use a read-only connection with no transaction (true, false), because the single
    // SELECT needs no rollback.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Binding NULL for a null scope makes the WHERE test scopeKey = NULL, which SQL never
        // treats as true. The query then finds no row and the method returns null.
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        // Columns are looked up by name from SELECT *, so the mapping does not depend on the
        // table's column order. A renamed or missing column throws here before any row is read.
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfBootstrapJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bootstrapJson");
        final int _columnIndexOfSavedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "savedAtMillis");
        final StaffScopeCache _result;
        // The statement is stepped once. Only the first matching row is mapped, and an empty
        // result gives null.
        if (_stmt.step()) {
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final String _tmpBootstrapJson;
          if (_stmt.isNull(_columnIndexOfBootstrapJson)) {
            _tmpBootstrapJson = null;
          } else {
            _tmpBootstrapJson = _stmt.getText(_columnIndexOfBootstrapJson);
          }
          final long _tmpSavedAtMillis;
          // savedAtMillis is read with no null check. SQLite returns 0 for a NULL integer column,
          // so a NULL stored there comes back as 0.
          _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis);
          _result = new StaffScopeCache(_tmpScopeKey,_tmpBootstrapJson,_tmpSavedAtMillis);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when binding or mapping throws.
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the cached table snapshot for a scope, or null when none exists or scope is null.
  @Override
  public Object tables(final String scope,
      final Continuation<? super NativeTableCache> $completion) {
    final String _sql = "SELECT * FROM table_cache WHERE scopeKey=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "json");
        final int _columnIndexOfSavedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "savedAtMillis");
        final NativeTableCache _result;
        if (_stmt.step()) {
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final String _tmpJson;
          if (_stmt.isNull(_columnIndexOfJson)) {
            _tmpJson = null;
          } else {
            _tmpJson = _stmt.getText(_columnIndexOfJson);
          }
          final long _tmpSavedAtMillis;
          _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis);
          _result = new NativeTableCache(_tmpScopeKey,_tmpJson,_tmpSavedAtMillis);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up one cached order by scope and numeric id, returning null when there is no match.
  @Override
  public Object order(final String scope, final long id,
      final Continuation<? super SharedOrderCache> $completion) {
    final String _sql = "SELECT * FROM shared_orders WHERE scopeKey=? AND orderId=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        // The index is set to 2 for the orderId placeholder. The id is a primitive, so no NULL
        // branch is needed.
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final int _columnIndexOfOrderJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderJson");
        final SharedOrderCache _result;
        if (_stmt.step()) {
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final long _tmpOrderId;
          // orderId is read without an isNull check, matching the primitive long it was saved
          // from.
          _tmpOrderId = _stmt.getLong(_columnIndexOfOrderId);
          final String _tmpRevision;
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null;
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision);
          }
          final String _tmpOrderJson;
          if (_stmt.isNull(_columnIndexOfOrderJson)) {
            _tmpOrderJson = null;
          } else {
            _tmpOrderJson = _stmt.getText(_columnIndexOfOrderJson);
          }
          _result = new SharedOrderCache(_tmpScopeKey,_tmpOrderId,_tmpRevision,_tmpOrderJson);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the draft with this scope and draft key, or null. A null for either argument binds
  // NULL and so never matches.
  @Override
  public Object draft(final String scope, final String key,
      final Continuation<? super SharedDraft> $completion) {
    final String _sql = "SELECT * FROM shared_drafts WHERE scopeKey=? AND draftKey=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfDraftKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftKey");
        final int _columnIndexOfTableId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tableId");
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfExpectedRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expectedRevision");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfSavedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "savedAtMillis");
        final SharedDraft _result;
        if (_stmt.step()) {
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final String _tmpDraftKey;
          if (_stmt.isNull(_columnIndexOfDraftKey)) {
            _tmpDraftKey = null;
          } else {
            _tmpDraftKey = _stmt.getText(_columnIndexOfDraftKey);
          }
          final long _tmpTableId;
          _tmpTableId = _stmt.getLong(_columnIndexOfTableId);
          // The boxed Long together with the isNull check keeps a stored NULL orderId as null. A
          // primitive getLong would turn it into 0.
          final Long _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getLong(_columnIndexOfOrderId);
          }
          final String _tmpExpectedRevision;
          if (_stmt.isNull(_columnIndexOfExpectedRevision)) {
            _tmpExpectedRevision = null;
          } else {
            _tmpExpectedRevision = _stmt.getText(_columnIndexOfExpectedRevision);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final long _tmpSavedAtMillis;
          _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis);
          _result = new SharedDraft(_tmpScopeKey,_tmpDraftKey,_tmpTableId,_tmpOrderId,_tmpExpectedRevision,_tmpPayloadJson,_tmpSavedAtMillis);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists every draft in a scope, newest savedAtMillis first.
  @Override
  public Object drafts(final String scope,
      final Continuation<? super List<SharedDraft>> $completion) {
    // DESC puts the latest save first. For example, drafts saved at 1000 and 3000 come back in the
    // order 3000, then 1000.
    final String _sql = "SELECT * FROM shared_drafts WHERE scopeKey=? ORDER BY savedAtMillis DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfDraftKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftKey");
        final int _columnIndexOfTableId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tableId");
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfExpectedRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expectedRevision");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfSavedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "savedAtMillis");
        // The list is created before stepping, so a scope with no drafts yields an empty list,
        // never null.
        final List<SharedDraft> _result = new ArrayList<SharedDraft>();
        // Each step advances to the next row until it returns false. One SharedDraft is built per
        // row in result order.
        while (_stmt.step()) {
          final SharedDraft _item;
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final String _tmpDraftKey;
          if (_stmt.isNull(_columnIndexOfDraftKey)) {
            _tmpDraftKey = null;
          } else {
            _tmpDraftKey = _stmt.getText(_columnIndexOfDraftKey);
          }
          final long _tmpTableId;
          _tmpTableId = _stmt.getLong(_columnIndexOfTableId);
          final Long _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getLong(_columnIndexOfOrderId);
          }
          final String _tmpExpectedRevision;
          if (_stmt.isNull(_columnIndexOfExpectedRevision)) {
            _tmpExpectedRevision = null;
          } else {
            _tmpExpectedRevision = _stmt.getText(_columnIndexOfExpectedRevision);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final long _tmpSavedAtMillis;
          _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis);
          _item = new SharedDraft(_tmpScopeKey,_tmpDraftKey,_tmpTableId,_tmpOrderId,_tmpExpectedRevision,_tmpPayloadJson,_tmpSavedAtMillis);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Loads every draft in every scope with no filter and no ORDER BY, so the row order is whatever
  // SQLite produces.
  @Override
  public Object allDraftsForUpdateCheck(
      final Continuation<? super List<SharedDraft>> $completion) {
    final String _sql = "SELECT * FROM shared_drafts";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfDraftKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftKey");
        final int _columnIndexOfTableId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tableId");
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfExpectedRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expectedRevision");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfSavedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "savedAtMillis");
        // An empty table gives an empty list. Every row is held in memory at once, so the list
        // size grows with the whole table.
        final List<SharedDraft> _result = new ArrayList<SharedDraft>();
        while (_stmt.step()) {
          final SharedDraft _item;
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final String _tmpDraftKey;
          if (_stmt.isNull(_columnIndexOfDraftKey)) {
            _tmpDraftKey = null;
          } else {
            _tmpDraftKey = _stmt.getText(_columnIndexOfDraftKey);
          }
          final long _tmpTableId;
          _tmpTableId = _stmt.getLong(_columnIndexOfTableId);
          final Long _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getLong(_columnIndexOfOrderId);
          }
          final String _tmpExpectedRevision;
          if (_stmt.isNull(_columnIndexOfExpectedRevision)) {
            _tmpExpectedRevision = null;
          } else {
            _tmpExpectedRevision = _stmt.getText(_columnIndexOfExpectedRevision);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final long _tmpSavedAtMillis;
          _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis);
          _item = new SharedDraft(_tmpScopeKey,_tmpDraftKey,_tmpTableId,_tmpOrderId,_tmpExpectedRevision,_tmpPayloadJson,_tmpSavedAtMillis);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the oldest open command for a scope, or null when that scope has none.
  @Override
  public Object pending(final String scope,
      final Continuation<? super NativeCommandRecord> $completion) {
    // Open means PREPARED, UNCERTAIN or AUTH_REQUIRED, the same three states finish() accepts.
    // ORDER BY createdAtMillis ascending with LIMIT 1 picks the earliest: open commands created at
    // 500 and 200 give the one at 200.
    final String _sql = "SELECT * FROM store_commands WHERE scopeKey=? AND state IN ('PREPARED','UNCERTAIN','AUTH_REQUIRED') ORDER BY createdAtMillis LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        final int _columnIndexOfOperationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operationId");
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfCommand = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "command");
        final int _columnIndexOfJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "json");
        final int _columnIndexOfPayloadSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadSha256");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfDraftKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftKey");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final NativeCommandRecord _result;
        // At most one row can come back because of LIMIT 1, so a single step covers every case.
        if (_stmt.step()) {
          final String _tmpOperationId;
          if (_stmt.isNull(_columnIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _stmt.getText(_columnIndexOfOperationId);
          }
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final String _tmpCommand;
          if (_stmt.isNull(_columnIndexOfCommand)) {
            _tmpCommand = null;
          } else {
            _tmpCommand = _stmt.getText(_columnIndexOfCommand);
          }
          final String _tmpJson;
          if (_stmt.isNull(_columnIndexOfJson)) {
            _tmpJson = null;
          } else {
            _tmpJson = _stmt.getText(_columnIndexOfJson);
          }
          final String _tmpPayloadSha256;
          if (_stmt.isNull(_columnIndexOfPayloadSha256)) {
            _tmpPayloadSha256 = null;
          } else {
            _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final String _tmpDraftKey;
          if (_stmt.isNull(_columnIndexOfDraftKey)) {
            _tmpDraftKey = null;
          } else {
            _tmpDraftKey = _stmt.getText(_columnIndexOfDraftKey);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          _result = new NativeCommandRecord(_tmpOperationId,_tmpScopeKey,_tmpCommand,_tmpJson,_tmpPayloadSha256,_tmpState,_tmpDraftKey,_tmpCreatedAtMillis,_tmpResultJson);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the oldest open command across all scopes, using the same state list and ordering as
  // pending() but with no scopeKey filter.
  @Override
  public Object anyPending(final Continuation<? super NativeCommandRecord> $completion) {
    // No parameters are bound, so this query cannot be limited to one scope. A command from any
    // scope may be returned.
    final String _sql = "SELECT * FROM store_commands WHERE state IN ('PREPARED','UNCERTAIN','AUTH_REQUIRED') ORDER BY createdAtMillis LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfOperationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operationId");
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfCommand = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "command");
        final int _columnIndexOfJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "json");
        final int _columnIndexOfPayloadSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadSha256");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfDraftKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftKey");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final NativeCommandRecord _result;
        if (_stmt.step()) {
          final String _tmpOperationId;
          if (_stmt.isNull(_columnIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _stmt.getText(_columnIndexOfOperationId);
          }
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final String _tmpCommand;
          if (_stmt.isNull(_columnIndexOfCommand)) {
            _tmpCommand = null;
          } else {
            _tmpCommand = _stmt.getText(_columnIndexOfCommand);
          }
          final String _tmpJson;
          if (_stmt.isNull(_columnIndexOfJson)) {
            _tmpJson = null;
          } else {
            _tmpJson = _stmt.getText(_columnIndexOfJson);
          }
          final String _tmpPayloadSha256;
          if (_stmt.isNull(_columnIndexOfPayloadSha256)) {
            _tmpPayloadSha256 = null;
          } else {
            _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final String _tmpDraftKey;
          if (_stmt.isNull(_columnIndexOfDraftKey)) {
            _tmpDraftKey = null;
          } else {
            _tmpDraftKey = _stmt.getText(_columnIndexOfDraftKey);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          _result = new NativeCommandRecord(_tmpOperationId,_tmpScopeKey,_tmpCommand,_tmpJson,_tmpPayloadSha256,_tmpState,_tmpDraftKey,_tmpCreatedAtMillis,_tmpResultJson);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Fetches a command by operationId in any state, returning null when there is no match or id is
  // null.
  @Override
  public Object command(final String id,
      final Continuation<? super NativeCommandRecord> $completion) {
    final String _sql = "SELECT * FROM store_commands WHERE operationId=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfOperationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operationId");
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfCommand = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "command");
        final int _columnIndexOfJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "json");
        final int _columnIndexOfPayloadSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadSha256");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfDraftKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftKey");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final NativeCommandRecord _result;
        // Only the first matching row is mapped. If several rows shared an operationId, the rest
        // would be ignored.
        if (_stmt.step()) {
          final String _tmpOperationId;
          if (_stmt.isNull(_columnIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _stmt.getText(_columnIndexOfOperationId);
          }
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final String _tmpCommand;
          if (_stmt.isNull(_columnIndexOfCommand)) {
            _tmpCommand = null;
          } else {
            _tmpCommand = _stmt.getText(_columnIndexOfCommand);
          }
          final String _tmpJson;
          if (_stmt.isNull(_columnIndexOfJson)) {
            _tmpJson = null;
          } else {
            _tmpJson = _stmt.getText(_columnIndexOfJson);
          }
          final String _tmpPayloadSha256;
          if (_stmt.isNull(_columnIndexOfPayloadSha256)) {
            _tmpPayloadSha256 = null;
          } else {
            _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final String _tmpDraftKey;
          if (_stmt.isNull(_columnIndexOfDraftKey)) {
            _tmpDraftKey = null;
          } else {
            _tmpDraftKey = _stmt.getText(_columnIndexOfDraftKey);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          _result = new NativeCommandRecord(_tmpOperationId,_tmpScopeKey,_tmpCommand,_tmpJson,_tmpPayloadSha256,_tmpState,_tmpDraftKey,_tmpCreatedAtMillis,_tmpResultJson);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the most recent command for a scope and draft key, whatever its state, or null.
  @Override
  public Object lastCommand(final String scope, final String key,
      final Continuation<? super NativeCommandRecord> $completion) {
    // DESC with LIMIT 1 keeps the newest createdAtMillis. For commands at 100, 400 and 250 it
    // returns the one at 400.
    final String _sql = "SELECT * FROM store_commands WHERE scopeKey=? AND draftKey=? ORDER BY createdAtMillis DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        final int _columnIndexOfOperationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operationId");
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfCommand = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "command");
        final int _columnIndexOfJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "json");
        final int _columnIndexOfPayloadSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadSha256");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfDraftKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "draftKey");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultJson");
        final NativeCommandRecord _result;
        if (_stmt.step()) {
          final String _tmpOperationId;
          if (_stmt.isNull(_columnIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _stmt.getText(_columnIndexOfOperationId);
          }
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final String _tmpCommand;
          if (_stmt.isNull(_columnIndexOfCommand)) {
            _tmpCommand = null;
          } else {
            _tmpCommand = _stmt.getText(_columnIndexOfCommand);
          }
          final String _tmpJson;
          if (_stmt.isNull(_columnIndexOfJson)) {
            _tmpJson = null;
          } else {
            _tmpJson = _stmt.getText(_columnIndexOfJson);
          }
          final String _tmpPayloadSha256;
          if (_stmt.isNull(_columnIndexOfPayloadSha256)) {
            _tmpPayloadSha256 = null;
          } else {
            _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final String _tmpDraftKey;
          if (_stmt.isNull(_columnIndexOfDraftKey)) {
            _tmpDraftKey = null;
          } else {
            _tmpDraftKey = _stmt.getText(_columnIndexOfDraftKey);
          }
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpResultJson;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null;
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson);
          }
          _result = new NativeCommandRecord(_tmpOperationId,_tmpScopeKey,_tmpCommand,_tmpJson,_tmpPayloadSha256,_tmpState,_tmpDraftKey,_tmpCreatedAtMillis,_tmpResultJson);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists up to thirty cached orders for a scope, highest orderId first.
  @Override
  public Object recentOrders(final String scope,
      final Continuation<? super List<SharedOrderCache>> $completion) {
    // LIMIT 30 after ORDER BY orderId DESC keeps the thirty largest ids. With ids 1 to 45 cached
    // it returns 45 down to 16, and with fewer than thirty it returns them all.
    final String _sql = "SELECT * FROM shared_orders WHERE scopeKey=? ORDER BY orderId DESC LIMIT 30";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        final int _columnIndexOfScopeKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scopeKey");
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final int _columnIndexOfOrderJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderJson");
        final List<SharedOrderCache> _result = new ArrayList<SharedOrderCache>();
        // Each row becomes one SharedOrderCache. A scope with no orders yields an empty list.
        while (_stmt.step()) {
          final SharedOrderCache _item;
          final String _tmpScopeKey;
          if (_stmt.isNull(_columnIndexOfScopeKey)) {
            _tmpScopeKey = null;
          } else {
            _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey);
          }
          final long _tmpOrderId;
          _tmpOrderId = _stmt.getLong(_columnIndexOfOrderId);
          final String _tmpRevision;
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null;
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision);
          }
          final String _tmpOrderJson;
          if (_stmt.isNull(_columnIndexOfOrderJson)) {
            _tmpOrderJson = null;
          } else {
            _tmpOrderJson = _stmt.getText(_columnIndexOfOrderJson);
          }
          _item = new SharedOrderCache(_tmpScopeKey,_tmpOrderId,_tmpRevision,_tmpOrderJson);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes the draft for a scope and key. The call completes normally whether or not any row was
  // deleted.
  @Override
  public Object deleteDraft(final String scope, final String key,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM shared_drafts WHERE scopeKey=? AND draftKey=?";
    // Writes run in a transaction on a writable connection, like the save methods.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        // One step runs the DELETE. The changed-row count is not read, so callers cannot tell
        // whether anything was removed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Closes an open command by setting its state and result, and completes with the number of rows
  // changed.
  @Override
  public Object finish(final String id, final String scope, final String state,
      final String result, final Continuation<? super Integer> $completion) {
    // The state guard allows only PREPARED, UNCERTAIN or AUTH_REQUIRED rows to change. Calling
    // finish twice on the same command changes the row the first time and returns 0 the second
    // time, because the row has already left those states.
    final String _sql = "UPDATE store_commands SET state=?, resultJson=? WHERE operationId=? AND scopeKey=? AND state IN ('PREPARED','UNCERTAIN','AUTH_REQUIRED')";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The bind order follows placeholder order in the SQL: the two SET values come first
        // (state, result), then the WHERE values (id, scope). This differs from the order of the
        // method's parameters.
        int _argIndex = 1;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, state);
        }
        _argIndex = 2;
        if (result == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, result);
        }
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 4;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _stmt.step();
        // getTotalChangedRows reports how many rows the UPDATE just changed. A result of 0 means
        // no open command matched this id and scope.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Marks CONFLICT commands for a scope and draft key as RESOLVED and completes with how many rows
  // changed.
  @Override
  public Object resolveConflict(final String scope, final String key,
      final Continuation<? super Integer> $completion) {
    // Only rows whose state is exactly CONFLICT change. Every such row for the scope and draft key
    // is updated, so the count can be more than 1, and rows in other states are left alone.
    final String _sql = "UPDATE store_commands SET state='RESOLVED' WHERE scopeKey=? AND draftKey=? AND state='CONFLICT'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
        // A return of 0 means there was no CONFLICT row to resolve for this scope and draft key.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Reports the type converters this DAO needs. The list is empty because every column maps
  // directly to a String, long or Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
