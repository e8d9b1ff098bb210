/*
 * Describes the offline store's on-device SQLite schema and supplies its one DAO. When the
 * database opens, the open delegate from createOpenDelegate creates five tables and one index on a
 * new file. It writes the schema hash into room_master_table and checks that each table's columns,
 * keys and indexes match the expected layout. Once the database is open it starts invalidation
 * tracking. The same five table names are repeated in the DDL, the drop list, the validation, the
 * invalidation tracker and clearAllTables, so adding or renaming a table means editing every one
 * of these. store() lazily builds one NativeStoreDao_Impl that all callers share.
 */
package com.pritefen.pos.offline.store;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class NativeStoreDatabase_Impl extends NativeStoreDatabase {
  // Holds the lazily created DAO. It is volatile so that the unlocked read in store() sees a fully
  // built instance once another thread has assigned it inside the synchronized block.
  private volatile NativeStoreDao _nativeStoreDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The schema version is 1. The first hash string is the one createAllTables stores in
    // room_master_table, so any change to the DDL must change that hash and the validation below
    // together.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "d90ceb09d80b96bdee7ff9e165609e40", "da8b68e2d73629e7295c7bf8c74bc47e") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // scopeKey is the only key column, so each scope holds exactly one row of bootstrap JSON
        // plus its save time.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `staff_scopes` (`scopeKey` TEXT NOT NULL, `bootstrapJson` TEXT NOT NULL, `savedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`scopeKey`))");
        // The composite key lets the same orderId appear once per scope rather than once overall.
        // revision is stored as text, not as a number.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `shared_orders` (`scopeKey` TEXT NOT NULL, `orderId` INTEGER NOT NULL, `revision` TEXT NOT NULL, `orderJson` TEXT NOT NULL, PRIMARY KEY(`scopeKey`, `orderId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `table_cache` (`scopeKey` TEXT NOT NULL, `json` TEXT NOT NULL, `savedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`scopeKey`))");
        // orderId and expectedRevision have no NOT NULL, so a draft can exist before it is tied to
        // an order. They and resultJson in store_commands are the only nullable columns in the
        // schema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `shared_drafts` (`scopeKey` TEXT NOT NULL, `draftKey` TEXT NOT NULL, `tableId` INTEGER NOT NULL, `orderId` INTEGER, `expectedRevision` TEXT, `payloadJson` TEXT NOT NULL, `savedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`scopeKey`, `draftKey`))");
        // operationId alone is the key, so an operation id must be unique across all scopes, not
        // just within one. resultJson stays null until a result is written.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `store_commands` (`operationId` TEXT NOT NULL, `scopeKey` TEXT NOT NULL, `command` TEXT NOT NULL, `json` TEXT NOT NULL, `payloadSha256` TEXT NOT NULL, `state` TEXT NOT NULL, `draftKey` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `resultJson` TEXT, PRIMARY KEY(`operationId`))");
        // This non-unique index serves queries that filter commands by scope and state. Its name,
        // column order and direction must match the Index entry built during validation, or
        // opening fails validation.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_store_commands_scopeKey_state` ON `store_commands` (`scopeKey`, `state`)");
        // Holds the schema hash that is compared on later opens.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a fixed id keeps exactly one row, overwriting any earlier hash
        // instead of adding another.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd90ceb09d80b96bdee7ff9e165609e40')");
      }

      // Drops only the five entity tables. SQLite drops an index together with its table, so
      // index_store_commands_scopeKey_state needs no separate statement.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `staff_scopes`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `shared_orders`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `table_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `shared_drafts`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `store_commands`");
      }

      // Does nothing extra after the tables are created: no seed rows are inserted.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Attaches the invalidation tracker to this connection so that observers of the five
        // tables are told about writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes any full-text-search sync triggers before a migration runs. The shadow-table map
        // below is empty, so this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // For each table, an expected TableInfo is built and compared with TableInfo.read from the
        // live file, and the first mismatch ends validation. The Column arguments are name, SQL
        // type, not-null, 1-based primary-key position (0 means not a key column), and default.
        // For example, shared_orders uses positions 1 and 2 for scopeKey and orderId, which
        // matches PRIMARY KEY(`scopeKey`, `orderId`).
        final Map<String, TableInfo.Column> _columnsStaffScopes = new HashMap<String, TableInfo.Column>(3);
        _columnsStaffScopes.put("scopeKey", new TableInfo.Column("scopeKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaffScopes.put("bootstrapJson", new TableInfo.Column("bootstrapJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaffScopes.put("savedAtMillis", new TableInfo.Column("savedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean this table is expected to have no foreign keys and no indexes.
        final Set<TableInfo.ForeignKey> _foreignKeysStaffScopes = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesStaffScopes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStaffScopes = new TableInfo("staff_scopes", _columnsStaffScopes, _foreignKeysStaffScopes, _indicesStaffScopes);
        final TableInfo _existingStaffScopes = TableInfo.read(connection, "staff_scopes");
        if (!_infoStaffScopes.equals(_existingStaffScopes)) {
          // The message names the mapped entity class and prints both table descriptions, so a
          // mismatch can be diagnosed from the log alone.
          return new RoomOpenDelegate.ValidationResult(false, "staff_scopes(com.pritefen.pos.offline.store.StaffScopeCache).\n"
                  + " Expected:\n" + _infoStaffScopes + "\n"
                  + " Found:\n" + _existingStaffScopes);
        }
        final Map<String, TableInfo.Column> _columnsSharedOrders = new HashMap<String, TableInfo.Column>(4);
        _columnsSharedOrders.put("scopeKey", new TableInfo.Column("scopeKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 makes orderId the second column of the composite key. Swapping the positions
        // with scopeKey would no longer match the DDL's key order.
        _columnsSharedOrders.put("orderId", new TableInfo.Column("orderId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedOrders.put("revision", new TableInfo.Column("revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedOrders.put("orderJson", new TableInfo.Column("orderJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSharedOrders = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSharedOrders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSharedOrders = new TableInfo("shared_orders", _columnsSharedOrders, _foreignKeysSharedOrders, _indicesSharedOrders);
        final TableInfo _existingSharedOrders = TableInfo.read(connection, "shared_orders");
        if (!_infoSharedOrders.equals(_existingSharedOrders)) {
          return new RoomOpenDelegate.ValidationResult(false, "shared_orders(com.pritefen.pos.offline.store.SharedOrderCache).\n"
                  + " Expected:\n" + _infoSharedOrders + "\n"
                  + " Found:\n" + _existingSharedOrders);
        }
        final Map<String, TableInfo.Column> _columnsTableCache = new HashMap<String, TableInfo.Column>(3);
        _columnsTableCache.put("scopeKey", new TableInfo.Column("scopeKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableCache.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableCache.put("savedAtMillis", new TableInfo.Column("savedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysTableCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesTableCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTableCache = new TableInfo("table_cache", _columnsTableCache, _foreignKeysTableCache, _indicesTableCache);
        final TableInfo _existingTableCache = TableInfo.read(connection, "table_cache");
        if (!_infoTableCache.equals(_existingTableCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "table_cache(com.pritefen.pos.offline.store.NativeTableCache).\n"
                  + " Expected:\n" + _infoTableCache + "\n"
                  + " Found:\n" + _existingTableCache);
        }
        final Map<String, TableInfo.Column> _columnsSharedDrafts = new HashMap<String, TableInfo.Column>(7);
        _columnsSharedDrafts.put("scopeKey", new TableInfo.Column("scopeKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedDrafts.put("draftKey", new TableInfo.Column("draftKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedDrafts.put("tableId", new TableInfo.Column("tableId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // not-null is false here because the DDL gives orderId no NOT NULL. Declaring it true
        // would fail validation against any file that the CREATE statement above produced.
        _columnsSharedDrafts.put("orderId", new TableInfo.Column("orderId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedDrafts.put("expectedRevision", new TableInfo.Column("expectedRevision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedDrafts.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedDrafts.put("savedAtMillis", new TableInfo.Column("savedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSharedDrafts = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSharedDrafts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSharedDrafts = new TableInfo("shared_drafts", _columnsSharedDrafts, _foreignKeysSharedDrafts, _indicesSharedDrafts);
        final TableInfo _existingSharedDrafts = TableInfo.read(connection, "shared_drafts");
        if (!_infoSharedDrafts.equals(_existingSharedDrafts)) {
          return new RoomOpenDelegate.ValidationResult(false, "shared_drafts(com.pritefen.pos.offline.store.SharedDraft).\n"
                  + " Expected:\n" + _infoSharedDrafts + "\n"
                  + " Found:\n" + _existingSharedDrafts);
        }
        // Unlike the other tables, scopeKey has key position 0 here, because operationId at
        // position 1 is the whole primary key.
        final Map<String, TableInfo.Column> _columnsStoreCommands = new HashMap<String, TableInfo.Column>(9);
        _columnsStoreCommands.put("operationId", new TableInfo.Column("operationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreCommands.put("scopeKey", new TableInfo.Column("scopeKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreCommands.put("command", new TableInfo.Column("command", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreCommands.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreCommands.put("payloadSha256", new TableInfo.Column("payloadSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreCommands.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreCommands.put("draftKey", new TableInfo.Column("draftKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreCommands.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreCommands.put("resultJson", new TableInfo.Column("resultJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysStoreCommands = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesStoreCommands = new HashSet<TableInfo.Index>(1);
        // This mirrors the CREATE INDEX statement: not unique, with scopeKey then state, both
        // ascending.
        _indicesStoreCommands.add(new TableInfo.Index("index_store_commands_scopeKey_state", false, Arrays.asList("scopeKey", "state"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoStoreCommands = new TableInfo("store_commands", _columnsStoreCommands, _foreignKeysStoreCommands, _indicesStoreCommands);
        final TableInfo _existingStoreCommands = TableInfo.read(connection, "store_commands");
        if (!_infoStoreCommands.equals(_existingStoreCommands)) {
          return new RoomOpenDelegate.ValidationResult(false, "store_commands(com.pritefen.pos.offline.store.NativeCommandRecord).\n"
                  + " Expected:\n" + _infoStoreCommands + "\n"
                  + " Found:\n" + _existingStoreCommands);
        }
        // Reached only when all five tables matched, so the database is accepted as is.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views. Only the five
    // listed base tables are observed.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "staff_scopes","shared_orders","table_cache","shared_drafts","store_commands");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows from all five tables but keeps the tables themselves. The false flag fits
    // because no table declares foreign keys.
    super.performClear(false, "staff_scopes", "shared_orders", "table_cache", "shared_drafts", "store_commands");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Reports the type converters the DAO needs, keyed by the DAO class, as listed by
    // NativeStoreDao_Impl itself.
    _typeConvertersMap.put(NativeStoreDao.class, NativeStoreDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns a fresh, empty set on each call because no auto-migration specs are declared.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns a fresh, empty list because no auto-migrations are defined. The supplied specs map
    // is not read.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public NativeStoreDao store() {
    // Uses double-checked locking. After the first call, reads skip the lock. The second null
    // check inside the lock stops two racing threads from each building a DAO, so every caller
    // gets the same instance.
    if (_nativeStoreDao != null) {
      return _nativeStoreDao;
    } else {
      synchronized(this) {
        if(_nativeStoreDao == null) {
          _nativeStoreDao = new NativeStoreDao_Impl(this);
        }
        return _nativeStoreDao;
      }
    }
  }
}
