/*
 * Implements the OfflineDao interface on a Room database by turning each call into prepared SQLite
 * statements against eight tables. Four of them are singleton state rows: the business cycle, the
 * device sequence, the device binding and the menu cache. The other four hold orders, order lines,
 * daily closes and an outbox of events. Insert methods go through per-entity insert adapters built
 * once in the constructor, while queries and updates prepare their SQL inline, bind arguments by
 * position and map rows by column name. Every suspending method runs through
 * DBUtil.performSuspending, with writes inside a transaction and reads outside one, and the three
 * Flow methods re-run their query whenever a named table changes. The conditional UPDATEs act as
 * compare-and-set steps: callers read a value, pass what they saw, and check the returned row
 * count, where 1 means their change won and 0 means the row no longer matched.
 */
package com.pritefen.pos.offline.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Keeps no mutable state of its own, since all fields are final and set in the constructor. Every
 * rule about order and consistency therefore lives in the SQL conditions and in the transactions
 * that performSuspending opens.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineDao_Impl implements OfflineDao {
  // Database that every statement here runs on. It is handed to performSuspending and createFlow,
  // which pick the connection and, for writes, wrap the work in a transaction.
  private final RoomDatabase __db;

  // One adapter per entity, each pairing a fixed INSERT with its conflict rule: IGNORE for the
  // cycle and device state rows, ABORT for closes, orders, lines and events, and REPLACE for the
  // binding and menu cache.
  private final EntityInsertAdapter<BusinessCycle> __insertAdapterOfBusinessCycle;

  private final EntityInsertAdapter<DailyClose> __insertAdapterOfDailyClose;

  private final EntityInsertAdapter<DeviceState> __insertAdapterOfDeviceState;

  private final EntityInsertAdapter<LocalOrder> __insertAdapterOfLocalOrder;

  private final EntityInsertAdapter<OrderLine> __insertAdapterOfOrderLine;

  private final EntityInsertAdapter<OutboxEvent> __insertAdapterOfOutboxEvent;

  private final EntityInsertAdapter<DeviceBinding> __insertAdapterOfDeviceBinding;

  private final EntityInsertAdapter<MenuCache> __insertAdapterOfMenuCache;

  // Builds all insert adapters up front. In each adapter, the bind positions 1..n follow the
  // column list in its INSERT text, so adding a column means changing the SQL and the bind method
  // together.
  public OfflineDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfBusinessCycle = new EntityInsertAdapter<BusinessCycle>() {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR IGNORE, a row with the same key that already exists makes the insert write
        // nothing and raise no error. Repeated initializeCycle calls therefore keep the first
        // row's cycleId and nextDisplayNumber.
        return "INSERT OR IGNORE INTO `business_cycle_state` (`singleton`,`cycleId`,`startedAtMillis`,`nextDisplayNumber`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final BusinessCycle entity) {
        // Singleton is bound like any other integer, but every read in this class looks only at
        // the row where singleton is 1. An entity carrying another value would be stored yet never
        // read back by these methods.
        statement.bindLong(1, entity.getSingleton());
        // A null String is written as SQL NULL through bindNull. This null-or-text branch repeats
        // for each String field in every adapter and query below.
        if (entity.getCycleId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getCycleId());
        }
        statement.bindLong(3, entity.getStartedAtMillis());
        statement.bindLong(4, entity.getNextDisplayNumber());
      }
    };
    this.__insertAdapterOfDailyClose = new EntityInsertAdapter<DailyClose>() {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR ABORT, a constraint violation throws and undoes the statement. Because
        // insertDailyClose runs inside a transaction, the exception reaches the caller and nothing
        // from that call is kept.
        return "INSERT OR ABORT INTO `daily_closes` (`cycleId`,`startedAtMillis`,`closedAtMillis`,`paidCount`,`usdTotalMinor`,`khrTotalMinor`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DailyClose entity) {
        if (entity.getCycleId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getCycleId());
        }
        statement.bindLong(2, entity.getStartedAtMillis());
        statement.bindLong(3, entity.getClosedAtMillis());
        statement.bindLong(4, entity.getPaidCount());
        // The two currency totals are stored as separate integer columns, and nothing here
        // converts between them or sums them.
        statement.bindLong(5, entity.getUsdTotalMinor());
        statement.bindLong(6, entity.getKhrTotalMinor());
      }
    };
    this.__insertAdapterOfDeviceState = new EntityInsertAdapter<DeviceState>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same keep-the-first-row rule as the cycle row: once device_state has its row, later
        // initializeDevice calls leave instanceId and nextSequence as they are.
        return "INSERT OR IGNORE INTO `device_state` (`singleton`,`instanceId`,`nextSequence`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final DeviceState entity
          ) {
        statement.bindLong(1, entity.getSingleton());
        if (entity.getInstanceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getInstanceId());
        }
        statement.bindLong(3, entity.getNextSequence());
      }
    };
    this.__insertAdapterOfLocalOrder = new EntityInsertAdapter<LocalOrder>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The eleven placeholders match the bind positions below in this exact order.
        // receivedMinor, changeMinor and eventId are written from the entity here, and markPaid
        // later overwrites all three in one step.
        return "INSERT OR ABORT INTO `local_orders` (`orderId`,`ownership`,`status`,`currency`,`totalMinor`,`receivedMinor`,`changeMinor`,`createdAtMillis`,`eventId`,`displayNumber`,`businessCycleId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalOrder entity) {
        if (entity.getOrderId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getOrderId());
        }
        if (entity.getOwnership() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOwnership());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getStatus());
        }
        if (entity.getCurrency() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCurrency());
        }
        // Amounts and the timestamp are bound with bindLong without a null branch, so this adapter
        // always stores them as integers and never as NULL.
        statement.bindLong(5, entity.getTotalMinor());
        statement.bindLong(6, entity.getReceivedMinor());
        statement.bindLong(7, entity.getChangeMinor());
        statement.bindLong(8, entity.getCreatedAtMillis());
        if (entity.getEventId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getEventId());
        }
        statement.bindLong(10, entity.getDisplayNumber());
        if (entity.getBusinessCycleId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getBusinessCycleId());
        }
      }
    };
    this.__insertAdapterOfOrderLine = new EntityInsertAdapter<OrderLine>() {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR ABORT, a constraint violation fails the whole insertLine call instead of
        // silently replacing an existing line row.
        return "INSERT OR ABORT INTO `order_lines` (`orderId`,`lineId`,`nameSnapshot`,`quantity`,`unitMinor`,`lineTotalMinor`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final OrderLine entity) {
        if (entity.getOrderId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getOrderId());
        }
        if (entity.getLineId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getLineId());
        }
        if (entity.getNameSnapshot() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getNameSnapshot());
        }
        statement.bindLong(4, entity.getQuantity());
        statement.bindLong(5, entity.getUnitMinor());
        statement.bindLong(6, entity.getLineTotalMinor());
      }
    };
    this.__insertAdapterOfOutboxEvent = new EntityInsertAdapter<OutboxEvent>() {
      @Override
      @NonNull
      protected String createQuery() {
        // canonicalJson and payloadSha256 are stored side by side. acknowledge later requires its
        // sha256 argument to equal this stored text exactly, so the digest must be written in the
        // same form it will be compared in.
        return "INSERT OR ABORT INTO `outbox` (`eventId`,`orderId`,`sequence`,`canonicalJson`,`payloadSha256`,`state`,`serverCursor`,`reasonCode`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final OutboxEvent entity) {
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getEventId());
        }
        if (entity.getOrderId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOrderId());
        }
        statement.bindLong(3, entity.getSequence());
        if (entity.getCanonicalJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCanonicalJson());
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
        // serverCursor is the one nullable number in the outbox: a null entity value is stored as
        // SQL NULL rather than 0. acknowledge is the method here that sets it.
        if (entity.getServerCursor() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getServerCursor());
        }
        if (entity.getReasonCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReasonCode());
        }
      }
    };
    this.__insertAdapterOfDeviceBinding = new EntityInsertAdapter<DeviceBinding>() {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a row with the same key is deleted and the new one inserted.
        // saveBinding therefore overwrites the whole binding, state included, instead of failing
        // or being ignored.
        return "INSERT OR REPLACE INTO `device_binding` (`singleton`,`deviceId`,`storeUuid`,`expiresAtMillis`,`state`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DeviceBinding entity) {
        statement.bindLong(1, entity.getSingleton());
        if (entity.getDeviceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDeviceId());
        }
        if (entity.getStoreUuid() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getStoreUuid());
        }
        statement.bindLong(4, entity.getExpiresAtMillis());
        if (entity.getState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getState());
        }
      }
    };
    this.__insertAdapterOfMenuCache = new EntityInsertAdapter<MenuCache>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Also OR REPLACE, so each saveMenu swaps in the complete revision and bootstrapJson with
        // no merge against the previous cache.
        return "INSERT OR REPLACE INTO `menu_cache` (`singleton`,`revision`,`bootstrapJson`,`savedAtMillis`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MenuCache entity) {
        statement.bindLong(1, entity.getSingleton());
        if (entity.getRevision() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getRevision());
        }
        if (entity.getBootstrapJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getBootstrapJson());
        }
        statement.bindLong(4, entity.getSavedAtMillis());
      }
    };
  }

  // Inserts the cycle row if none exists. It completes with the new row id, or with -1 when OR
  // IGNORE skipped the insert because a row was already present, which lets the caller tell a
  // first write from an existing cycle.
  @Override
  @Nullable
  public Object initializeCycle(@NonNull final BusinessCycle value,
      @NonNull final Continuation<? super Long> $completion) {
    // The explicit null check throws before any connection or transaction is taken, so a null
    // passed despite @NonNull fails without touching the database.
    if (value == null) {
      throw new java.lang.NullPointerException();
    }
    // The arguments false and true ask for a writable connection inside a transaction. The
    // lambda's return value becomes the result the coroutine resumes with.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfBusinessCycle.insertAndReturnId(_connection, value);
    }, $completion);
  }

  // Completes with Unit once the row is written. A conflicting row makes the call throw rather
  // than return, so there is no count to check.
  @Override
  @Nullable
  public Object insertDailyClose(@NonNull final DailyClose value,
      @NonNull final Continuation<? super Unit> $completion) {
    if (value == null) {
      throw new java.lang.NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDailyClose.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Same insert-if-absent contract as initializeCycle, for the device state row: the new row id,
  // or -1 when a row already existed and was kept.
  @Override
  @Nullable
  public Object initializeDevice(@NonNull final DeviceState value,
      @NonNull final Continuation<? super Long> $completion) {
    if (value == null) {
      throw new java.lang.NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfDeviceState.insertAndReturnId(_connection, value);
    }, $completion);
  }

  // Inserts a new order and throws on any constraint violation instead of replacing, so an
  // existing order row is never overwritten through this call.
  @Override
  @Nullable
  public Object insertOrder(@NonNull final LocalOrder value,
      @NonNull final Continuation<? super Unit> $completion) {
    if (value == null) {
      throw new java.lang.NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfLocalOrder.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Adds one line row. The order's totalMinor is not touched here; updateDraftTotal is the method
  // in this class that rewrites it.
  @Override
  @Nullable
  public Object insertLine(@NonNull final OrderLine value,
      @NonNull final Continuation<? super Unit> $completion) {
    if (value == null) {
      throw new java.lang.NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfOrderLine.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Queues an outbox event. Its state comes from the entity as given, and acknowledge and block
  // only act on events whose stored state is PENDING.
  @Override
  @Nullable
  public Object insertEvent(@NonNull final OutboxEvent value,
      @NonNull final Continuation<? super Unit> $completion) {
    if (value == null) {
      throw new java.lang.NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfOutboxEvent.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Stores the binding, replacing any previous row with the same key in full.
  @Override
  @Nullable
  public Object saveBinding(@NonNull final DeviceBinding binding,
      @NonNull final Continuation<? super Unit> $completion) {
    if (binding == null) {
      throw new java.lang.NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDeviceBinding.insert(_connection, binding);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Stores the menu cache, replacing any previous row with the same key in full.
  @Override
  @Nullable
  public Object saveMenu(@NonNull final MenuCache cache,
      @NonNull final Continuation<? super Unit> $completion) {
    if (cache == null) {
      throw new java.lang.NullPointerException();
    }
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfMenuCache.insert(_connection, cache);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Reads the singleton cycle row and completes with null when none has been written yet, because
  // step() returns false on an empty result.
  @Override
  @Nullable
  public Object cycle(@NonNull final Continuation<? super BusinessCycle> $completion) {
    final String _sql = "SELECT * FROM business_cycle_state WHERE singleton = 1";
    // The arguments true and false mean a read-only connection and no transaction. The value read
    // is not held steady for a later write, which is why the counter updates re-check it in their
    // WHERE clauses.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once, before stepping. getColumnIndexOrThrow
        // throws if the table lacks a column, so a schema mismatch surfaces instead of a wrong
        // field being read.
        final int _columnIndexOfSingleton = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "singleton");
        final int _columnIndexOfCycleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cycleId");
        final int _columnIndexOfStartedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAtMillis");
        final int _columnIndexOfNextDisplayNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextDisplayNumber");
        final BusinessCycle _result;
        if (_stmt.step()) {
          final int _tmpSingleton;
          // The stored integer is narrowed to int, so a value beyond the int range wraps; for
          // example, 2147483648 reads back as -2147483648.
          _tmpSingleton = (int) (_stmt.getLong(_columnIndexOfSingleton));
          final String _tmpCycleId;
          if (_stmt.isNull(_columnIndexOfCycleId)) {
            _tmpCycleId = null;
          } else {
            _tmpCycleId = _stmt.getText(_columnIndexOfCycleId);
          }
          final long _tmpStartedAtMillis;
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis);
          final long _tmpNextDisplayNumber;
          _tmpNextDisplayNumber = _stmt.getLong(_columnIndexOfNextDisplayNumber);
          _result = new BusinessCycle(_tmpSingleton,_tmpCycleId,_tmpStartedAtMillis,_tmpNextDisplayNumber);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closed in finally so the prepared statement is released even when mapping a row throws.
        _stmt.close();
      }
    }, $completion);
  }

  // Returns every PAID order tagged with the given cycle, in no fixed order because the query has
  // no ORDER BY. A null cycleId is bound as NULL, and since NULL = NULL is not true in SQL, it
  // matches nothing and yields an empty list.
  @Override
  @Nullable
  public Object cyclePaid(@Nullable final String cycleId,
      @NonNull final Continuation<? super List<LocalOrder>> $completion) {
    final String _sql = "SELECT * FROM local_orders WHERE businessCycleId = ? AND status = 'PAID'";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cycleId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cycleId);
        }
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfOwnership = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownership");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCurrency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "currency");
        final int _columnIndexOfTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalMinor");
        final int _columnIndexOfReceivedMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivedMinor");
        final int _columnIndexOfChangeMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "changeMinor");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfDisplayNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNumber");
        final int _columnIndexOfBusinessCycleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessCycleId");
        // The list starts empty and stays empty when no row matches, so callers receive an empty
        // list rather than null.
        final List<LocalOrder> _result = new ArrayList<LocalOrder>();
        while (_stmt.step()) {
          final LocalOrder _item;
          final String _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId);
          }
          final String _tmpOwnership;
          if (_stmt.isNull(_columnIndexOfOwnership)) {
            _tmpOwnership = null;
          } else {
            _tmpOwnership = _stmt.getText(_columnIndexOfOwnership);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCurrency;
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null;
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency);
          }
          final long _tmpTotalMinor;
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor);
          final long _tmpReceivedMinor;
          _tmpReceivedMinor = _stmt.getLong(_columnIndexOfReceivedMinor);
          final long _tmpChangeMinor;
          _tmpChangeMinor = _stmt.getLong(_columnIndexOfChangeMinor);
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final long _tmpDisplayNumber;
          _tmpDisplayNumber = _stmt.getLong(_columnIndexOfDisplayNumber);
          final String _tmpBusinessCycleId;
          if (_stmt.isNull(_columnIndexOfBusinessCycleId)) {
            _tmpBusinessCycleId = null;
          } else {
            _tmpBusinessCycleId = _stmt.getText(_columnIndexOfBusinessCycleId);
          }
          _item = new LocalOrder(_tmpOrderId,_tmpOwnership,_tmpStatus,_tmpCurrency,_tmpTotalMinor,_tmpReceivedMinor,_tmpChangeMinor,_tmpCreatedAtMillis,_tmpEventId,_tmpDisplayNumber,_tmpBusinessCycleId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up the close record for one cycle, or returns null when that cycle has none. Only the
  // first stepped row is mapped, even if more rows share the cycleId.
  @Override
  @Nullable
  public Object dailyClose(@NonNull final String cycleId,
      @NonNull final Continuation<? super DailyClose> $completion) {
    final String _sql = "SELECT * FROM daily_closes WHERE cycleId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cycleId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cycleId);
        }
        final int _columnIndexOfCycleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cycleId");
        final int _columnIndexOfStartedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAtMillis");
        final int _columnIndexOfClosedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "closedAtMillis");
        final int _columnIndexOfPaidCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "paidCount");
        final int _columnIndexOfUsdTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "usdTotalMinor");
        final int _columnIndexOfKhrTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "khrTotalMinor");
        final DailyClose _result;
        if (_stmt.step()) {
          final String _tmpCycleId;
          if (_stmt.isNull(_columnIndexOfCycleId)) {
            _tmpCycleId = null;
          } else {
            _tmpCycleId = _stmt.getText(_columnIndexOfCycleId);
          }
          final long _tmpStartedAtMillis;
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis);
          final long _tmpClosedAtMillis;
          _tmpClosedAtMillis = _stmt.getLong(_columnIndexOfClosedAtMillis);
          final int _tmpPaidCount;
          // paidCount is narrowed from the stored integer to int, with the same wrap-around beyond
          // the int range as the other narrowed columns.
          _tmpPaidCount = (int) (_stmt.getLong(_columnIndexOfPaidCount));
          final long _tmpUsdTotalMinor;
          _tmpUsdTotalMinor = _stmt.getLong(_columnIndexOfUsdTotalMinor);
          final long _tmpKhrTotalMinor;
          _tmpKhrTotalMinor = _stmt.getLong(_columnIndexOfKhrTotalMinor);
          _result = new DailyClose(_tmpCycleId,_tmpStartedAtMillis,_tmpClosedAtMillis,_tmpPaidCount,_tmpUsdTotalMinor,_tmpKhrTotalMinor);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns at most ten closes, newest closedAtMillis first. Rows with equal timestamps come back
  // in an order SQLite does not fix.
  @Override
  @Nullable
  public Object recentCloses(
      @NonNull final Continuation<? super List<DailyClose>> $completion) {
    final String _sql = "SELECT * FROM daily_closes ORDER BY closedAtMillis DESC LIMIT 10";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfCycleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cycleId");
        final int _columnIndexOfStartedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAtMillis");
        final int _columnIndexOfClosedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "closedAtMillis");
        final int _columnIndexOfPaidCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "paidCount");
        final int _columnIndexOfUsdTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "usdTotalMinor");
        final int _columnIndexOfKhrTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "khrTotalMinor");
        final List<DailyClose> _result = new ArrayList<DailyClose>();
        while (_stmt.step()) {
          final DailyClose _item;
          final String _tmpCycleId;
          if (_stmt.isNull(_columnIndexOfCycleId)) {
            _tmpCycleId = null;
          } else {
            _tmpCycleId = _stmt.getText(_columnIndexOfCycleId);
          }
          final long _tmpStartedAtMillis;
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis);
          final long _tmpClosedAtMillis;
          _tmpClosedAtMillis = _stmt.getLong(_columnIndexOfClosedAtMillis);
          final int _tmpPaidCount;
          _tmpPaidCount = (int) (_stmt.getLong(_columnIndexOfPaidCount));
          final long _tmpUsdTotalMinor;
          _tmpUsdTotalMinor = _stmt.getLong(_columnIndexOfUsdTotalMinor);
          final long _tmpKhrTotalMinor;
          _tmpKhrTotalMinor = _stmt.getLong(_columnIndexOfKhrTotalMinor);
          _item = new DailyClose(_tmpCycleId,_tmpStartedAtMillis,_tmpClosedAtMillis,_tmpPaidCount,_tmpUsdTotalMinor,_tmpKhrTotalMinor);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Reads the singleton device row, or returns null before initializeDevice has written it.
  @Override
  @Nullable
  public Object device(@NonNull final Continuation<? super DeviceState> $completion) {
    final String _sql = "SELECT * FROM device_state WHERE singleton = 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfSingleton = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "singleton");
        final int _columnIndexOfInstanceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "instanceId");
        final int _columnIndexOfNextSequence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextSequence");
        final DeviceState _result;
        if (_stmt.step()) {
          final int _tmpSingleton;
          _tmpSingleton = (int) (_stmt.getLong(_columnIndexOfSingleton));
          final String _tmpInstanceId;
          if (_stmt.isNull(_columnIndexOfInstanceId)) {
            _tmpInstanceId = null;
          } else {
            _tmpInstanceId = _stmt.getText(_columnIndexOfInstanceId);
          }
          final long _tmpNextSequence;
          // This is the value a caller passes as expected to consumeSequence. Reading it here and
          // consuming it there are two separate calls, not one transaction.
          _tmpNextSequence = _stmt.getLong(_columnIndexOfNextSequence);
          _result = new DeviceState(_tmpSingleton,_tmpInstanceId,_tmpNextSequence);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Fetches one order by id, or returns null when it is absent. A null id is bound as NULL and so
  // also yields null.
  @Override
  @Nullable
  public Object order(@Nullable final String id,
      @NonNull final Continuation<? super LocalOrder> $completion) {
    final String _sql = "SELECT * FROM local_orders WHERE orderId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfOwnership = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownership");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCurrency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "currency");
        final int _columnIndexOfTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalMinor");
        final int _columnIndexOfReceivedMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivedMinor");
        final int _columnIndexOfChangeMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "changeMinor");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfDisplayNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNumber");
        final int _columnIndexOfBusinessCycleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessCycleId");
        final LocalOrder _result;
        if (_stmt.step()) {
          final String _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId);
          }
          final String _tmpOwnership;
          if (_stmt.isNull(_columnIndexOfOwnership)) {
            _tmpOwnership = null;
          } else {
            _tmpOwnership = _stmt.getText(_columnIndexOfOwnership);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCurrency;
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null;
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency);
          }
          final long _tmpTotalMinor;
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor);
          final long _tmpReceivedMinor;
          _tmpReceivedMinor = _stmt.getLong(_columnIndexOfReceivedMinor);
          final long _tmpChangeMinor;
          _tmpChangeMinor = _stmt.getLong(_columnIndexOfChangeMinor);
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final long _tmpDisplayNumber;
          _tmpDisplayNumber = _stmt.getLong(_columnIndexOfDisplayNumber);
          final String _tmpBusinessCycleId;
          if (_stmt.isNull(_columnIndexOfBusinessCycleId)) {
            _tmpBusinessCycleId = null;
          } else {
            _tmpBusinessCycleId = _stmt.getText(_columnIndexOfBusinessCycleId);
          }
          _result = new LocalOrder(_tmpOrderId,_tmpOwnership,_tmpStatus,_tmpCurrency,_tmpTotalMinor,_tmpReceivedMinor,_tmpChangeMinor,_tmpCreatedAtMillis,_tmpEventId,_tmpDisplayNumber,_tmpBusinessCycleId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns a Flow that runs the query when collected and again each time local_orders changes
  // through this database. Changes that touch only order_lines do not produce a new list.
  @Override
  @NonNull
  public Flow<List<LocalOrder>> observeOrders() {
    final String _sql = "SELECT * FROM local_orders ORDER BY createdAtMillis DESC";
    // The table array is what invalidation tracking watches, so only writes to the tables named
    // here trigger a re-run.
    return FlowUtil.createFlow(__db, false, new String[] {"local_orders"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfOwnership = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownership");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCurrency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "currency");
        final int _columnIndexOfTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalMinor");
        final int _columnIndexOfReceivedMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivedMinor");
        final int _columnIndexOfChangeMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "changeMinor");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfDisplayNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNumber");
        final int _columnIndexOfBusinessCycleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessCycleId");
        final List<LocalOrder> _result = new ArrayList<LocalOrder>();
        while (_stmt.step()) {
          final LocalOrder _item;
          final String _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId);
          }
          final String _tmpOwnership;
          if (_stmt.isNull(_columnIndexOfOwnership)) {
            _tmpOwnership = null;
          } else {
            _tmpOwnership = _stmt.getText(_columnIndexOfOwnership);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCurrency;
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null;
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency);
          }
          final long _tmpTotalMinor;
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor);
          final long _tmpReceivedMinor;
          _tmpReceivedMinor = _stmt.getLong(_columnIndexOfReceivedMinor);
          final long _tmpChangeMinor;
          _tmpChangeMinor = _stmt.getLong(_columnIndexOfChangeMinor);
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final long _tmpDisplayNumber;
          _tmpDisplayNumber = _stmt.getLong(_columnIndexOfDisplayNumber);
          final String _tmpBusinessCycleId;
          if (_stmt.isNull(_columnIndexOfBusinessCycleId)) {
            _tmpBusinessCycleId = null;
          } else {
            _tmpBusinessCycleId = _stmt.getText(_columnIndexOfBusinessCycleId);
          }
          _item = new LocalOrder(_tmpOrderId,_tmpOwnership,_tmpStatus,_tmpCurrency,_tmpTotalMinor,_tmpReceivedMinor,_tmpChangeMinor,_tmpCreatedAtMillis,_tmpEventId,_tmpDisplayNumber,_tmpBusinessCycleId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Up to 30 PAID orders, newest createdAtMillis first; older paid orders are left out of the
  // result.
  @Override
  @Nullable
  public Object recentPaid(
      @NonNull final Continuation<? super List<LocalOrder>> $completion) {
    final String _sql = "SELECT * FROM local_orders WHERE status = 'PAID' ORDER BY createdAtMillis DESC LIMIT 30";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfOwnership = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownership");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCurrency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "currency");
        final int _columnIndexOfTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalMinor");
        final int _columnIndexOfReceivedMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivedMinor");
        final int _columnIndexOfChangeMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "changeMinor");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfDisplayNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNumber");
        final int _columnIndexOfBusinessCycleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessCycleId");
        final List<LocalOrder> _result = new ArrayList<LocalOrder>();
        while (_stmt.step()) {
          final LocalOrder _item;
          final String _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId);
          }
          final String _tmpOwnership;
          if (_stmt.isNull(_columnIndexOfOwnership)) {
            _tmpOwnership = null;
          } else {
            _tmpOwnership = _stmt.getText(_columnIndexOfOwnership);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCurrency;
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null;
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency);
          }
          final long _tmpTotalMinor;
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor);
          final long _tmpReceivedMinor;
          _tmpReceivedMinor = _stmt.getLong(_columnIndexOfReceivedMinor);
          final long _tmpChangeMinor;
          _tmpChangeMinor = _stmt.getLong(_columnIndexOfChangeMinor);
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final long _tmpDisplayNumber;
          _tmpDisplayNumber = _stmt.getLong(_columnIndexOfDisplayNumber);
          final String _tmpBusinessCycleId;
          if (_stmt.isNull(_columnIndexOfBusinessCycleId)) {
            _tmpBusinessCycleId = null;
          } else {
            _tmpBusinessCycleId = _stmt.getText(_columnIndexOfBusinessCycleId);
          }
          _item = new LocalOrder(_tmpOrderId,_tmpOwnership,_tmpStatus,_tmpCurrency,_tmpTotalMinor,_tmpReceivedMinor,_tmpChangeMinor,_tmpCreatedAtMillis,_tmpEventId,_tmpDisplayNumber,_tmpBusinessCycleId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Picks the newest LOCAL order in DRAFT status by createdAtMillis, or returns null. If several
  // drafts exist, only the latest is returned and the older ones stay in the table unchanged.
  @Override
  @Nullable
  public Object currentDraft(@NonNull final Continuation<? super LocalOrder> $completion) {
    final String _sql = "SELECT * FROM local_orders WHERE status = 'DRAFT' AND ownership = 'LOCAL' ORDER BY createdAtMillis DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfOwnership = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownership");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCurrency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "currency");
        final int _columnIndexOfTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalMinor");
        final int _columnIndexOfReceivedMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivedMinor");
        final int _columnIndexOfChangeMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "changeMinor");
        final int _columnIndexOfCreatedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMillis");
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfDisplayNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayNumber");
        final int _columnIndexOfBusinessCycleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessCycleId");
        final LocalOrder _result;
        if (_stmt.step()) {
          final String _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId);
          }
          final String _tmpOwnership;
          if (_stmt.isNull(_columnIndexOfOwnership)) {
            _tmpOwnership = null;
          } else {
            _tmpOwnership = _stmt.getText(_columnIndexOfOwnership);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCurrency;
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null;
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency);
          }
          final long _tmpTotalMinor;
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor);
          final long _tmpReceivedMinor;
          _tmpReceivedMinor = _stmt.getLong(_columnIndexOfReceivedMinor);
          final long _tmpChangeMinor;
          _tmpChangeMinor = _stmt.getLong(_columnIndexOfChangeMinor);
          final long _tmpCreatedAtMillis;
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis);
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final long _tmpDisplayNumber;
          _tmpDisplayNumber = _stmt.getLong(_columnIndexOfDisplayNumber);
          final String _tmpBusinessCycleId;
          if (_stmt.isNull(_columnIndexOfBusinessCycleId)) {
            _tmpBusinessCycleId = null;
          } else {
            _tmpBusinessCycleId = _stmt.getText(_columnIndexOfBusinessCycleId);
          }
          _result = new LocalOrder(_tmpOrderId,_tmpOwnership,_tmpStatus,_tmpCurrency,_tmpTotalMinor,_tmpReceivedMinor,_tmpChangeMinor,_tmpCreatedAtMillis,_tmpEventId,_tmpDisplayNumber,_tmpBusinessCycleId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the lines of one order sorted by lineId as text, so an id of 10 sorts before 9. A null
  // id is bound as NULL and returns an empty list.
  @Override
  @Nullable
  public Object lines(@Nullable final String id,
      @NonNull final Continuation<? super List<OrderLine>> $completion) {
    final String _sql = "SELECT * FROM order_lines WHERE orderId = ? ORDER BY lineId";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfLineId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineId");
        final int _columnIndexOfNameSnapshot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nameSnapshot");
        final int _columnIndexOfQuantity = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quantity");
        final int _columnIndexOfUnitMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unitMinor");
        final int _columnIndexOfLineTotalMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineTotalMinor");
        final List<OrderLine> _result = new ArrayList<OrderLine>();
        while (_stmt.step()) {
          final OrderLine _item;
          final String _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId);
          }
          final String _tmpLineId;
          if (_stmt.isNull(_columnIndexOfLineId)) {
            _tmpLineId = null;
          } else {
            _tmpLineId = _stmt.getText(_columnIndexOfLineId);
          }
          final String _tmpNameSnapshot;
          if (_stmt.isNull(_columnIndexOfNameSnapshot)) {
            _tmpNameSnapshot = null;
          } else {
            _tmpNameSnapshot = _stmt.getText(_columnIndexOfNameSnapshot);
          }
          final int _tmpQuantity;
          // quantity is narrowed from the stored integer to int.
          _tmpQuantity = (int) (_stmt.getLong(_columnIndexOfQuantity));
          final long _tmpUnitMinor;
          _tmpUnitMinor = _stmt.getLong(_columnIndexOfUnitMinor);
          final long _tmpLineTotalMinor;
          _tmpLineTotalMinor = _stmt.getLong(_columnIndexOfLineTotalMinor);
          _item = new OrderLine(_tmpOrderId,_tmpLineId,_tmpNameSnapshot,_tmpQuantity,_tmpUnitMinor,_tmpLineTotalMinor);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the first outbox row for the order, or null. With no ORDER BY, which row comes first
  // among several for the same order is left to SQLite.
  @Override
  @Nullable
  public Object eventForOrder(@Nullable final String id,
      @NonNull final Continuation<? super OutboxEvent> $completion) {
    final String _sql = "SELECT * FROM outbox WHERE orderId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfSequence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sequence");
        final int _columnIndexOfCanonicalJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalJson");
        final int _columnIndexOfPayloadSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadSha256");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfServerCursor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverCursor");
        final int _columnIndexOfReasonCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reasonCode");
        final OutboxEvent _result;
        if (_stmt.step()) {
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final String _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId);
          }
          final long _tmpSequence;
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence);
          final String _tmpCanonicalJson;
          if (_stmt.isNull(_columnIndexOfCanonicalJson)) {
            _tmpCanonicalJson = null;
          } else {
            _tmpCanonicalJson = _stmt.getText(_columnIndexOfCanonicalJson);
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
          // serverCursor is read into a boxed Long so that a NULL column stays null instead of
          // becoming 0.
          final Long _tmpServerCursor;
          if (_stmt.isNull(_columnIndexOfServerCursor)) {
            _tmpServerCursor = null;
          } else {
            _tmpServerCursor = _stmt.getLong(_columnIndexOfServerCursor);
          }
          final String _tmpReasonCode;
          if (_stmt.isNull(_columnIndexOfReasonCode)) {
            _tmpReasonCode = null;
          } else {
            _tmpReasonCode = _stmt.getText(_columnIndexOfReasonCode);
          }
          _result = new OutboxEvent(_tmpEventId,_tmpOrderId,_tmpSequence,_tmpCanonicalJson,_tmpPayloadSha256,_tmpState,_tmpServerCursor,_tmpReasonCode);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Fetches up to limit events not in state ACKED, lowest sequence first, which includes BLOCKED
  // rows. Rows whose state is NULL are excluded because NULL != 'ACKED' is not true. Under
  // SQLite's LIMIT rules, a limit of 0 returns an empty list and a negative limit returns every
  // match.
  @Override
  @Nullable
  public Object unacknowledged(final int limit,
      @NonNull final Continuation<? super List<OutboxEvent>> $completion) {
    final String _sql = "SELECT * FROM outbox WHERE state != 'ACKED' ORDER BY sequence LIMIT ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The int limit is bound as an integer into the LIMIT placeholder, the only argument of
        // this query.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
        final int _columnIndexOfSequence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sequence");
        final int _columnIndexOfCanonicalJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalJson");
        final int _columnIndexOfPayloadSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadSha256");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfServerCursor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverCursor");
        final int _columnIndexOfReasonCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reasonCode");
        final List<OutboxEvent> _result = new ArrayList<OutboxEvent>();
        while (_stmt.step()) {
          final OutboxEvent _item;
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final String _tmpOrderId;
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null;
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId);
          }
          final long _tmpSequence;
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence);
          final String _tmpCanonicalJson;
          if (_stmt.isNull(_columnIndexOfCanonicalJson)) {
            _tmpCanonicalJson = null;
          } else {
            _tmpCanonicalJson = _stmt.getText(_columnIndexOfCanonicalJson);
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
          final Long _tmpServerCursor;
          if (_stmt.isNull(_columnIndexOfServerCursor)) {
            _tmpServerCursor = null;
          } else {
            _tmpServerCursor = _stmt.getLong(_columnIndexOfServerCursor);
          }
          final String _tmpReasonCode;
          if (_stmt.isNull(_columnIndexOfReasonCode)) {
            _tmpReasonCode = null;
          } else {
            _tmpReasonCode = _stmt.getText(_columnIndexOfReasonCode);
          }
          _item = new OutboxEvent(_tmpEventId,_tmpOrderId,_tmpSequence,_tmpCanonicalJson,_tmpPayloadSha256,_tmpState,_tmpServerCursor,_tmpReasonCode);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits how many outbox rows are not ACKED, counting BLOCKED ones too, and re-emits whenever
  // outbox changes. COUNT(*) always yields exactly one row, so an empty table gives 0 and the null
  // branches below are not reached by this query.
  @Override
  @NonNull
  public Flow<Integer> pendingCount() {
    final String _sql = "SELECT COUNT(*) FROM outbox WHERE state != 'ACKED'";
    return FlowUtil.createFlow(__db, false, new String[] {"outbox"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            // The count is narrowed to int, which only matters past about two billion rows.
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reads the singleton binding row, or returns null when no binding has been saved.
  @Override
  @Nullable
  public Object binding(@NonNull final Continuation<? super DeviceBinding> $completion) {
    final String _sql = "SELECT * FROM device_binding WHERE singleton = 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfSingleton = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "singleton");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfStoreUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeUuid");
        final int _columnIndexOfExpiresAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAtMillis");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final DeviceBinding _result;
        if (_stmt.step()) {
          final int _tmpSingleton;
          _tmpSingleton = (int) (_stmt.getLong(_columnIndexOfSingleton));
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpStoreUuid;
          if (_stmt.isNull(_columnIndexOfStoreUuid)) {
            _tmpStoreUuid = null;
          } else {
            _tmpStoreUuid = _stmt.getText(_columnIndexOfStoreUuid);
          }
          final long _tmpExpiresAtMillis;
          _tmpExpiresAtMillis = _stmt.getLong(_columnIndexOfExpiresAtMillis);
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          _result = new DeviceBinding(_tmpSingleton,_tmpDeviceId,_tmpStoreUuid,_tmpExpiresAtMillis,_tmpState);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits the binding row, or null while there is none, and re-emits after each write to
  // device_binding, including saveBinding's replace and bindingState's update.
  @Override
  @NonNull
  public Flow<DeviceBinding> observeBinding() {
    final String _sql = "SELECT * FROM device_binding WHERE singleton = 1";
    return FlowUtil.createFlow(__db, false, new String[] {"device_binding"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfSingleton = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "singleton");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfStoreUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeUuid");
        final int _columnIndexOfExpiresAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAtMillis");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final DeviceBinding _result;
        if (_stmt.step()) {
          final int _tmpSingleton;
          _tmpSingleton = (int) (_stmt.getLong(_columnIndexOfSingleton));
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpStoreUuid;
          if (_stmt.isNull(_columnIndexOfStoreUuid)) {
            _tmpStoreUuid = null;
          } else {
            _tmpStoreUuid = _stmt.getText(_columnIndexOfStoreUuid);
          }
          final long _tmpExpiresAtMillis;
          _tmpExpiresAtMillis = _stmt.getLong(_columnIndexOfExpiresAtMillis);
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          _result = new DeviceBinding(_tmpSingleton,_tmpDeviceId,_tmpStoreUuid,_tmpExpiresAtMillis,_tmpState);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reads the singleton menu cache row, or returns null when nothing has been cached yet.
  @Override
  @Nullable
  public Object menu(@NonNull final Continuation<? super MenuCache> $completion) {
    final String _sql = "SELECT * FROM menu_cache WHERE singleton = 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfSingleton = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "singleton");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final int _columnIndexOfBootstrapJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bootstrapJson");
        final int _columnIndexOfSavedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "savedAtMillis");
        final MenuCache _result;
        if (_stmt.step()) {
          final int _tmpSingleton;
          _tmpSingleton = (int) (_stmt.getLong(_columnIndexOfSingleton));
          final String _tmpRevision;
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null;
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision);
          }
          final String _tmpBootstrapJson;
          if (_stmt.isNull(_columnIndexOfBootstrapJson)) {
            _tmpBootstrapJson = null;
          } else {
            _tmpBootstrapJson = _stmt.getText(_columnIndexOfBootstrapJson);
          }
          final long _tmpSavedAtMillis;
          _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis);
          _result = new MenuCache(_tmpSingleton,_tmpRevision,_tmpBootstrapJson,_tmpSavedAtMillis);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Compare-and-set on the display counter: it adds one only when the row still holds cycleId and
  // nextDisplayNumber equals expected, and completes with the changed-row count. Example: with the
  // row at 7, a call with expected 7 moves it to 8 and returns 1. A second call with 7 returns 0
  // and changes nothing, as does any call after advanceCycle has switched cycleId.
  @Override
  @Nullable
  public Object consumeDisplayNumber(@NonNull final String cycleId, final long expected,
      @NonNull final Continuation<? super Integer> $completion) {
    // The WHERE clause is the whole guard. The check and the increment happen in one statement
    // inside the write transaction, so no other write can land between them.
    final String _sql = "UPDATE business_cycle_state SET nextDisplayNumber = nextDisplayNumber + 1 WHERE singleton = 1 AND cycleId = ? AND nextDisplayNumber = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cycleId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cycleId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, expected);
        // step() runs the UPDATE, which produces no result rows. The changed-row count is then
        // read from the same connection, inside the same transaction.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Closes a draft only while it is LOCAL, still DRAFT and has totalMinor 0. It returns 1 when the
  // draft was closed and 0 when any condition fails, for example after a line has raised the total
  // to 250.
  @Override
  @Nullable
  public Object closeEmptyDraft(@NonNull final String id,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE local_orders SET status = 'CLOSED' WHERE orderId = ? AND status = 'DRAFT' AND ownership = 'LOCAL' AND totalMinor = 0";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Switches the cycle row from expectedId to nextId, records started as startedAtMillis and
  // restarts display numbers at 1. The cycleId condition makes this a compare-and-set: of two
  // calls advancing from the same id, the first returns 1 and the second finds the new id and
  // returns 0.
  @Override
  @Nullable
  public Object advanceCycle(@NonNull final String expectedId, @NonNull final String nextId,
      final long started, @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE business_cycle_state SET cycleId = ?, startedAtMillis = ?, nextDisplayNumber = 1 WHERE singleton = 1 AND cycleId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // nextId fills the first placeholder and expectedId the third, following the order of the
        // ? marks in the SQL rather than the order of the method parameters.
        if (nextId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, nextId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, started);
        _argIndex = 3;
        if (expectedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, expectedId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The same compare-and-set as consumeDisplayNumber, applied to device_state.nextSequence. With
  // the row at 41 and expected 41, it becomes 42 and returns 1; a stale expected value returns 0.
  @Override
  @Nullable
  public Object consumeSequence(final long expected,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE device_state SET nextSequence = nextSequence + 1 WHERE singleton = 1 AND nextSequence = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, expected);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes one line of an order and returns 1, or 0 when that order and line pair does not exist.
  // The order's status is not checked and its totalMinor is left as it was.
  @Override
  @Nullable
  public Object deleteLine(@Nullable final String id, @Nullable final String lineId,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM order_lines WHERE orderId = ? AND lineId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 2;
        if (lineId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, lineId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every line of the order, since the SQL has no status condition, and reports no count.
  // A null or unknown id deletes nothing.
  @Override
  @Nullable
  public Object deleteDraftLines(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM order_lines WHERE orderId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Overwrites quantity and lineTotalMinor for one line and returns 1 or 0. unitMinor is not read
  // here, so the caller supplies the total; for example, quantity 3 at unitMinor 250 means passing
  // 750.
  @Override
  @Nullable
  public Object updateLine(@Nullable final String id, @Nullable final String lineId,
      final int quantity, final long total,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE order_lines SET quantity = ?, lineTotalMinor = ? WHERE orderId = ? AND lineId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The binding order follows the SET placeholders first and then the WHERE placeholders:
        // quantity, total, id, lineId.
        _stmt.bindLong(_argIndex, quantity);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, total);
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 4;
        if (lineId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, lineId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets totalMinor on a LOCAL draft only. Once markPaid has moved the order to PAID, further
  // calls change nothing and return 0, so a paid total cannot be rewritten through this method.
  @Override
  @Nullable
  public Object updateDraftTotal(@NonNull final String id, final long total,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE local_orders SET totalMinor = ? WHERE orderId = ? AND status = 'DRAFT' AND ownership = 'LOCAL'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, total);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Changes the currency only while the order is a LOCAL draft with totalMinor 0, so amounts
  // already recorded are never relabeled. Otherwise it returns 0, for example when totalMinor is
  // 500.
  @Override
  @Nullable
  public Object changeEmptyDraftCurrency(@NonNull final String id, @NonNull final String currency,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE local_orders SET currency = ? WHERE orderId = ? AND status = 'DRAFT' AND ownership = 'LOCAL' AND totalMinor = 0";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (currency == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, currency);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves a LOCAL draft to PAID and stores received, change and eventId in one UPDATE. It returns
  // 0 if the order is already paid or closed, so a second call cannot overwrite the first payment.
  // Values are stored as given, for example received 1000 and change 250 on a total of 750,
  // without any arithmetic check here.
  @Override
  @Nullable
  public Object markPaid(@NonNull final String id, final long received, final long change,
      @NonNull final String eventId, @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE local_orders SET status = 'PAID', receivedMinor = ?, changeMinor = ?, eventId = ? WHERE orderId = ? AND status = 'DRAFT' AND ownership = 'LOCAL'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, received);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, change);
        _argIndex = 3;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _argIndex = 4;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Marks one PENDING event as ACKED and stores the cursor, but only when eventId, sequence and
  // payloadSha256 all match the stored row. A mismatch in any of them, or a row already ACKED or
  // BLOCKED, leaves the row unchanged and returns 0.
  @Override
  @Nullable
  public Object acknowledge(@NonNull final String eventId, final long sequence,
      @NonNull final String sha256, final long cursor,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE outbox SET state = 'ACKED', serverCursor = ? WHERE eventId = ? AND sequence = ? AND payloadSha256 = ? AND state = 'PENDING'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // cursor binds to the SET placeholder, so it comes first even though it is the last value
        // parameter.
        _stmt.bindLong(_argIndex, cursor);
        _argIndex = 2;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, sequence);
        _argIndex = 4;
        if (sha256 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sha256);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves a PENDING event to BLOCKED with a reason code. BLOCKED rows still count in pendingCount
  // and still come back from unacknowledged, since both exclude only ACKED.
  @Override
  @Nullable
  public Object block(@NonNull final String eventId, @NonNull final String reasonCode,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE outbox SET state = 'BLOCKED', reasonCode = ? WHERE eventId = ? AND state = 'PENDING'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (reasonCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reasonCode);
        }
        _argIndex = 2;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Updates only the state of the binding row and returns Unit, not a count. When no binding has
  // been saved yet, the UPDATE matches nothing and the caller gets no sign of it.
  @Override
  @Nullable
  public Object bindingState(@NonNull final String state,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE device_binding SET state = ? WHERE singleton = 1";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, state);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because every column here is read and written as plain text or integers,
  // so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
