/*
 * Builds the Room database object behind the offline point-of-sale store. Room calls
 * createOpenDelegate while opening the file. For a new file the delegate creates eight tables plus
 * the bookkeeping table. For an existing file, onValidateSchema compares each table's columns,
 * foreign keys and indices against the expected definitions and reports the first mismatch. onOpen
 * switches on SQLite foreign-key enforcement and starts change tracking for the eight tables. The
 * remaining overrides supply invalidation, clearing, converter and migration metadata to Room, and
 * ledger hands every caller one lazily created DAO bound to this database.
 */
package com.pritefen.pos.offline.data;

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
public final class OfflineDatabase_Impl extends OfflineDatabase {
  // Cached DAO shared by all callers of ledger. It is volatile so that a thread reading it outside
  // the lock sees a fully constructed instance once another thread has assigned it.
  private volatile OfflineDao _offlineDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 3 and two identity hash strings. Room compares the hash stored in
    // room_master_table with these to decide whether the file already holds this schema. The first
    // string must stay identical to the one written into room_master_table by createAllTables.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(3, "e1118b5cfb5f8abe7956868c0d1557cf", "3006c7a2dac2ab2834577f7078ced2aa") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Holds a single row keyed by the integer singleton column; the primary key allows only
        // one row per singleton value. The instance id and nextSequence counter live here.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `device_state` (`singleton` INTEGER NOT NULL, `instanceId` TEXT NOT NULL, `nextSequence` INTEGER NOT NULL, PRIMARY KEY(`singleton`))");
        // Each order is keyed by its text orderId, and eventId is the only nullable column.
        // displayNumber and businessCycleId carry DEFAULT clauses, so the validation below must
        // declare the same default text or opening the file fails.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `local_orders` (`orderId` TEXT NOT NULL, `ownership` TEXT NOT NULL, `status` TEXT NOT NULL, `currency` TEXT NOT NULL, `totalMinor` INTEGER NOT NULL, `receivedMinor` INTEGER NOT NULL, `changeMinor` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, `eventId` TEXT, `displayNumber` INTEGER NOT NULL DEFAULT 0, `businessCycleId` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`orderId`))");
        // The composite key (orderId, lineId) lets the same lineId appear under different orders
        // but only once per order. ON DELETE RESTRICT blocks deleting a local_orders row that
        // still has lines, as long as foreign keys are on.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `order_lines` (`orderId` TEXT NOT NULL, `lineId` TEXT NOT NULL, `nameSnapshot` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `unitMinor` INTEGER NOT NULL, `lineTotalMinor` INTEGER NOT NULL, PRIMARY KEY(`orderId`, `lineId`), FOREIGN KEY(`orderId`) REFERENCES `local_orders`(`orderId`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
        // Non-unique index on order_lines.orderId. The validation step expects it by this exact
        // name, so dropping or renaming it makes the stored schema fail to match.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_order_lines_orderId` ON `order_lines` (`orderId`)");
        // An outbox row references its order through the same RESTRICT foreign key as order_lines.
        // Only serverCursor and reasonCode may be NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `outbox` (`eventId` TEXT NOT NULL, `orderId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `canonicalJson` TEXT NOT NULL, `payloadSha256` TEXT NOT NULL, `state` TEXT NOT NULL, `serverCursor` INTEGER, `reasonCode` TEXT, PRIMARY KEY(`eventId`), FOREIGN KEY(`orderId`) REFERENCES `local_orders`(`orderId`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
        // Unique index: two outbox rows can never share a sequence value, and an insert that
        // repeats one fails with a constraint error.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_sequence` ON `outbox` (`sequence`)");
        // Also unique, so each order has at most one outbox row. A second event for the same
        // orderId is rejected.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_orderId` ON `outbox` (`orderId`)");
        // Single-row table keyed by singleton, holding the device id, store id, expiry time and
        // state text.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `device_binding` (`singleton` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `storeUuid` TEXT NOT NULL, `expiresAtMillis` INTEGER NOT NULL, `state` TEXT NOT NULL, PRIMARY KEY(`singleton`))");
        // Single-row cache holding a revision string and the stored bootstrap JSON with its save
        // time.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `menu_cache` (`singleton` INTEGER NOT NULL, `revision` TEXT NOT NULL, `bootstrapJson` TEXT NOT NULL, `savedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`singleton`))");
        // Single-row record of the current cycle: its id, start time and the next display number
        // to hand out.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `business_cycle_state` (`singleton` INTEGER NOT NULL, `cycleId` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `nextDisplayNumber` INTEGER NOT NULL, PRIMARY KEY(`singleton`))");
        // One row per closed cycle, keyed by cycleId, so closing the same cycle twice conflicts on
        // the primary key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `daily_closes` (`cycleId` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `closedAtMillis` INTEGER NOT NULL, `paidCount` INTEGER NOT NULL, `usdTotalMinor` INTEGER NOT NULL, `khrTotalMinor` INTEGER NOT NULL, PRIMARY KEY(`cycleId`))");
        // Bookkeeping table Room reads on later opens to find which schema hash the file was
        // created with.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 means running this again overwrites the stored hash
        // rather than adding a second row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e1118b5cfb5f8abe7956868c0d1557cf')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops the eight entity tables one by one; room_master_table is not dropped here.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `device_state`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `local_orders`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `order_lines`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `outbox`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `device_binding`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `menu_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `business_cycle_state`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `daily_closes`");
      }

      // No seed rows are inserted, so every single-row table starts empty on a new file.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON");
        // Starts change tracking on this connection, so observers of the eight tables registered
        // in createInvalidationTracker are notified of writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes full-text sync triggers before migrations run. The shadow-table map in
        // createInvalidationTracker is empty, so these tables declare no full-text shadows.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // Nothing runs after migrations; the schema check happens in onValidateSchema instead.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Checks the eight tables in a fixed order: device_state, local_orders, order_lines, outbox,
      // device_binding, menu_cache, business_cycle_state, daily_closes. For each it builds the
      // expected TableInfo, reads the live one with TableInfo.read, and returns a failure naming
      // the table with Expected and Found dumps at the first difference. Only when all eight match
      // does it return success.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsDeviceState = new HashMap<String, TableInfo.Column>(3);
        // Column arguments are the name, the type affinity, the NOT NULL flag, the position in the
        // primary key, the default-value text, and the origin. A position of 1 marks the first key
        // column, and 0 means the column is not part of the key.
        _columnsDeviceState.put("singleton", new TableInfo.Column("singleton", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceState.put("instanceId", new TableInfo.Column("instanceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceState.put("nextSequence", new TableInfo.Column("nextSequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDeviceState = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDeviceState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceState = new TableInfo("device_state", _columnsDeviceState, _foreignKeysDeviceState, _indicesDeviceState);
        final TableInfo _existingDeviceState = TableInfo.read(connection, "device_state");
        // TableInfo equality covers the columns, foreign keys and indices together. Any added
        // column, a changed nullability or a missing index on disk returns false here.
        if (!_infoDeviceState.equals(_existingDeviceState)) {
          return new RoomOpenDelegate.ValidationResult(false, "device_state(com.pritefen.pos.offline.data.DeviceState).\n"
                  + " Expected:\n" + _infoDeviceState + "\n"
                  + " Found:\n" + _existingDeviceState);
        }
        final Map<String, TableInfo.Column> _columnsLocalOrders = new HashMap<String, TableInfo.Column>(11);
        _columnsLocalOrders.put("orderId", new TableInfo.Column("orderId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOrders.put("ownership", new TableInfo.Column("ownership", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOrders.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOrders.put("currency", new TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOrders.put("totalMinor", new TableInfo.Column("totalMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOrders.put("receivedMinor", new TableInfo.Column("receivedMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOrders.put("changeMinor", new TableInfo.Column("changeMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOrders.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // False here matches the nullable eventId column in the CREATE statement.
        _columnsLocalOrders.put("eventId", new TableInfo.Column("eventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is given as the literal SQL text "0", the same text as in DEFAULT 0 in the
        // CREATE statement. A different spelling would fail the comparison.
        _columnsLocalOrders.put("displayNumber", new TableInfo.Column("displayNumber", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // Default text must equal the DEFAULT clause of businessCycleId exactly as written in the
        // CREATE statement.
        _columnsLocalOrders.put("businessCycleId", new TableInfo.Column("businessCycleId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLocalOrders = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLocalOrders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalOrders = new TableInfo("local_orders", _columnsLocalOrders, _foreignKeysLocalOrders, _indicesLocalOrders);
        final TableInfo _existingLocalOrders = TableInfo.read(connection, "local_orders");
        if (!_infoLocalOrders.equals(_existingLocalOrders)) {
          return new RoomOpenDelegate.ValidationResult(false, "local_orders(com.pritefen.pos.offline.data.LocalOrder).\n"
                  + " Expected:\n" + _infoLocalOrders + "\n"
                  + " Found:\n" + _existingLocalOrders);
        }
        final Map<String, TableInfo.Column> _columnsOrderLines = new HashMap<String, TableInfo.Column>(6);
        _columnsOrderLines.put("orderId", new TableInfo.Column("orderId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 makes lineId the second column of the composite key after orderId (position
        // 1). Swapping the positions would not match PRIMARY KEY(orderId, lineId).
        _columnsOrderLines.put("lineId", new TableInfo.Column("lineId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderLines.put("nameSnapshot", new TableInfo.Column("nameSnapshot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderLines.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderLines.put("unitMinor", new TableInfo.Column("unitMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderLines.put("lineTotalMinor", new TableInfo.Column("lineTotalMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOrderLines = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are the referenced table, the on-delete action (RESTRICT), the
        // on-update action (NO ACTION), the local columns and the referenced columns. These must
        // mirror the FOREIGN KEY clause in the DDL.
        _foreignKeysOrderLines.add(new TableInfo.ForeignKey("local_orders", "RESTRICT", "NO ACTION", Arrays.asList("orderId"), Arrays.asList("orderId")));
        final Set<TableInfo.Index> _indicesOrderLines = new HashSet<TableInfo.Index>(1);
        // False marks the index as non-unique; the single column is sorted ascending, matching the
        // CREATE INDEX statement.
        _indicesOrderLines.add(new TableInfo.Index("index_order_lines_orderId", false, Arrays.asList("orderId"), Arrays.asList("ASC")));
        final TableInfo _infoOrderLines = new TableInfo("order_lines", _columnsOrderLines, _foreignKeysOrderLines, _indicesOrderLines);
        final TableInfo _existingOrderLines = TableInfo.read(connection, "order_lines");
        if (!_infoOrderLines.equals(_existingOrderLines)) {
          return new RoomOpenDelegate.ValidationResult(false, "order_lines(com.pritefen.pos.offline.data.OrderLine).\n"
                  + " Expected:\n" + _infoOrderLines + "\n"
                  + " Found:\n" + _existingOrderLines);
        }
        final Map<String, TableInfo.Column> _columnsOutbox = new HashMap<String, TableInfo.Column>(8);
        _columnsOutbox.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("orderId", new TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("canonicalJson", new TableInfo.Column("canonicalJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("payloadSha256", new TableInfo.Column("payloadSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // serverCursor and reasonCode are the only nullable outbox columns, matching the DDL.
        _columnsOutbox.put("serverCursor", new TableInfo.Column("serverCursor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("reasonCode", new TableInfo.Column("reasonCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOutbox = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysOutbox.add(new TableInfo.ForeignKey("local_orders", "RESTRICT", "NO ACTION", Arrays.asList("orderId"), Arrays.asList("orderId")));
        final Set<TableInfo.Index> _indicesOutbox = new HashSet<TableInfo.Index>(2);
        // Expected as a unique index; a plain index with the same name on disk would not match.
        _indicesOutbox.add(new TableInfo.Index("index_outbox_sequence", true, Arrays.asList("sequence"), Arrays.asList("ASC")));
        // Also unique, enforcing at most one outbox event per order.
        _indicesOutbox.add(new TableInfo.Index("index_outbox_orderId", true, Arrays.asList("orderId"), Arrays.asList("ASC")));
        final TableInfo _infoOutbox = new TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox);
        final TableInfo _existingOutbox = TableInfo.read(connection, "outbox");
        if (!_infoOutbox.equals(_existingOutbox)) {
          return new RoomOpenDelegate.ValidationResult(false, "outbox(com.pritefen.pos.offline.data.OutboxEvent).\n"
                  + " Expected:\n" + _infoOutbox + "\n"
                  + " Found:\n" + _existingOutbox);
        }
        final Map<String, TableInfo.Column> _columnsDeviceBinding = new HashMap<String, TableInfo.Column>(5);
        _columnsDeviceBinding.put("singleton", new TableInfo.Column("singleton", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceBinding.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceBinding.put("storeUuid", new TableInfo.Column("storeUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceBinding.put("expiresAtMillis", new TableInfo.Column("expiresAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceBinding.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDeviceBinding = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDeviceBinding = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceBinding = new TableInfo("device_binding", _columnsDeviceBinding, _foreignKeysDeviceBinding, _indicesDeviceBinding);
        final TableInfo _existingDeviceBinding = TableInfo.read(connection, "device_binding");
        if (!_infoDeviceBinding.equals(_existingDeviceBinding)) {
          return new RoomOpenDelegate.ValidationResult(false, "device_binding(com.pritefen.pos.offline.data.DeviceBinding).\n"
                  + " Expected:\n" + _infoDeviceBinding + "\n"
                  + " Found:\n" + _existingDeviceBinding);
        }
        final Map<String, TableInfo.Column> _columnsMenuCache = new HashMap<String, TableInfo.Column>(4);
        _columnsMenuCache.put("singleton", new TableInfo.Column("singleton", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuCache.put("revision", new TableInfo.Column("revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuCache.put("bootstrapJson", new TableInfo.Column("bootstrapJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuCache.put("savedAtMillis", new TableInfo.Column("savedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMenuCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMenuCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMenuCache = new TableInfo("menu_cache", _columnsMenuCache, _foreignKeysMenuCache, _indicesMenuCache);
        final TableInfo _existingMenuCache = TableInfo.read(connection, "menu_cache");
        if (!_infoMenuCache.equals(_existingMenuCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "menu_cache(com.pritefen.pos.offline.data.MenuCache).\n"
                  + " Expected:\n" + _infoMenuCache + "\n"
                  + " Found:\n" + _existingMenuCache);
        }
        final Map<String, TableInfo.Column> _columnsBusinessCycleState = new HashMap<String, TableInfo.Column>(4);
        _columnsBusinessCycleState.put("singleton", new TableInfo.Column("singleton", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusinessCycleState.put("cycleId", new TableInfo.Column("cycleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusinessCycleState.put("startedAtMillis", new TableInfo.Column("startedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusinessCycleState.put("nextDisplayNumber", new TableInfo.Column("nextDisplayNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysBusinessCycleState = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesBusinessCycleState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBusinessCycleState = new TableInfo("business_cycle_state", _columnsBusinessCycleState, _foreignKeysBusinessCycleState, _indicesBusinessCycleState);
        final TableInfo _existingBusinessCycleState = TableInfo.read(connection, "business_cycle_state");
        if (!_infoBusinessCycleState.equals(_existingBusinessCycleState)) {
          return new RoomOpenDelegate.ValidationResult(false, "business_cycle_state(com.pritefen.pos.offline.data.BusinessCycle).\n"
                  + " Expected:\n" + _infoBusinessCycleState + "\n"
                  + " Found:\n" + _existingBusinessCycleState);
        }
        // daily_closes is the last table checked. Its key is the text cycleId at position 1, and
        // it has no foreign keys or indices.
        final Map<String, TableInfo.Column> _columnsDailyCloses = new HashMap<String, TableInfo.Column>(6);
        _columnsDailyCloses.put("cycleId", new TableInfo.Column("cycleId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyCloses.put("startedAtMillis", new TableInfo.Column("startedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyCloses.put("closedAtMillis", new TableInfo.Column("closedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyCloses.put("paidCount", new TableInfo.Column("paidCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyCloses.put("usdTotalMinor", new TableInfo.Column("usdTotalMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyCloses.put("khrTotalMinor", new TableInfo.Column("khrTotalMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDailyCloses = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDailyCloses = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDailyCloses = new TableInfo("daily_closes", _columnsDailyCloses, _foreignKeysDailyCloses, _indicesDailyCloses);
        final TableInfo _existingDailyCloses = TableInfo.read(connection, "daily_closes");
        if (!_infoDailyCloses.equals(_existingDailyCloses)) {
          return new RoomOpenDelegate.ValidationResult(false, "daily_closes(com.pritefen.pos.offline.data.DailyClose).\n"
                  + " Expected:\n" + _infoDailyCloses + "\n"
                  + " Found:\n" + _existingDailyCloses);
        }
        // Reached only when all eight tables matched; a null message accompanies success.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables or views exist, so both maps are empty and only the named tables
    // are tracked.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Registers all eight entity tables for change tracking. A table left out of this list would
    // not trigger observers when it changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_state","local_orders","order_lines","outbox","device_binding","menu_cache","business_cycle_state","daily_closes");
  }

  @Override
  public void clearAllTables() {
    // True tells Room the schema uses foreign keys. order_lines and outbox come before
    // local_orders, so child rows are deleted before the orders they reference and the RESTRICT
    // rules are not hit.
    super.performClear(true, "device_state", "order_lines", "outbox", "local_orders", "device_binding", "menu_cache", "business_cycle_state", "daily_closes");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO interface to the converter classes its implementation reports needing, so Room
    // can check at build time that they were supplied.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(OfflineDao.class, OfflineDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed, so an empty set is returned.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, so this class supplies no automatic migrations for version changes.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Lazily creates the single DAO with double-checked locking, so concurrent first calls still
  // share one instance.
  @Override
  public OfflineDao ledger() {
    // Fast path without locking once the DAO exists; this relies on the field being volatile.
    if (_offlineDao != null) {
      return _offlineDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because another thread may have created the DAO between the
        // first check and entering the block. Without this, two instances could be built.
        if(_offlineDao == null) {
          // Binds the DAO to this database instance, so its queries run on the connections opened
          // and validated by the delegate above.
          _offlineDao = new OfflineDao_Impl(this);
        }
        return _offlineDao;
      }
    }
  }
}
