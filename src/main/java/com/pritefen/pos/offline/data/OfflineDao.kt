/*
 * Room queries for the offline till: orders and their lines, outbox events, device, binding and
 * menu rows, the business cycle and daily closes. Single-row tables are always addressed by
 * singleton = 1. Order and counter changes are guarded UPDATEs whose WHERE clause repeats the
 * expected state, so an Int result of 0 means that state no longer held and the caller must
 * reread. Any order whose status is not PAID counts as open, and markPaid is the one query here
 * that sets PAID.
 */
package com.pritefen.pos.offline.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineDao {
    /**
     * IGNORE keeps an existing singleton row (the result is -1) rather than reset the cycle.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun initializeCycle(value: BusinessCycle): Long
    @Query("SELECT * FROM business_cycle_state WHERE singleton = 1")
    suspend fun cycle(): BusinessCycle?
    // Compare-and-set: only advances when the stored number still matches the expected one
    @Query("UPDATE business_cycle_state SET nextDisplayNumber = :expected + 1 WHERE singleton = 1 AND cycleId = :cycleId AND nextDisplayNumber = :expected")
    suspend fun consumeDisplayNumber(cycleId: String, expected: Long): Int
    /**
     * Only the caller still holding the current cycleId wins. Numbering restarts at 1, and a stale
     * expectedId returns 0 with nothing changed.
     */
    @Query("UPDATE business_cycle_state SET cycleId = :nextId, startedAtMillis = :started, nextDisplayNumber = 1 WHERE singleton = 1 AND cycleId = :expectedId")
    suspend fun advanceCycle(expectedId: String, nextId: String, started: Long): Int
    /**
     * Default ABORT: a second close for the same cycleId, which is the table's primary key, throws
     * instead of overwriting.
     */
    @Insert
    suspend fun insertDailyClose(value: DailyClose)
    @Query("SELECT * FROM daily_closes WHERE cycleId = :cycleId")
    suspend fun dailyClose(cycleId: String): DailyClose?
    @Query("SELECT COUNT(*) FROM outbox_events WHERE acknowledged = 0")
    fun pendingCount(): Flow<Int>

    /**
     * Keeps an existing device row (the result is -1), which keeps the sequence counter from being reset.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun initializeDevice(value: DeviceState): Long
    /**
     * ABORT on these inserts makes a reused id throw rather than silently replace the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertOrder(value: LocalOrder)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertLine(value: OrderLine)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertEvent(value: OutboxEvent)
    /**
     * Re-emits whenever local_orders changes; every unpaid order is listed, newest first.
     */
    @Query("SELECT * FROM local_orders WHERE status != 'PAID' ORDER BY createdAtMillis DESC") fun observeOrders(): Flow<List<LocalOrder>>
    /**
     * Oldest first, limited to one cycle, so a close can total that cycle's sales in order.
     */
    @Query("SELECT * FROM local_orders WHERE status = 'PAID' AND businessCycleId = :cycleId ORDER BY createdAtMillis ASC") suspend fun cyclePaid(cycleId: String): List<LocalOrder>
    @Query("SELECT * FROM daily_closes ORDER BY closedAtMillis DESC LIMIT 20") suspend fun recentCloses(): List<DailyClose>
    @Query("SELECT * FROM local_orders WHERE orderId = :id") suspend fun order(id: String): LocalOrder?
    @Query("SELECT * FROM local_orders WHERE status = 'PAID' ORDER BY createdAtMillis DESC LIMIT 20") suspend fun recentPaid(): List<LocalOrder>
    /**
     * Returns null when no unpaid order exists. With several unpaid orders, only the newest is
     * returned.
     */
    @Query("SELECT * FROM local_orders WHERE status != 'PAID' ORDER BY createdAtMillis DESC LIMIT 1") suspend fun currentDraft(): LocalOrder?
    @Query("SELECT * FROM order_lines WHERE orderId = :id") suspend fun lines(id: String): List<OrderLine>
    @Query("SELECT * FROM outbox_events WHERE orderId = :id") suspend fun eventForOrder(id: String): OutboxEvent?
    @Query("UPDATE outbox_events SET acknowledged = 1, receiptSequence = :sequence, receiptSha256 = :sha256, serverHeadSequence = :cursor WHERE eventId = :eventId AND acknowledged = 0") suspend fun acknowledge(eventId: String, sequence: Long, sha256: String, cursor: Long): Int

    @Query("SELECT * FROM local_session WHERE singleton = 1") suspend fun device(): DeviceState?
    @Query("UPDATE local_orders SET totalMinor = :total WHERE orderId = :id AND status = 'DRAFT'") suspend fun updateDraftTotal(id: String, total: Long): Int
    /**
     * Both ids must match, so a lineId belonging to another order is left untouched and the result
     * is 0.
     */
    @Query("UPDATE order_lines SET quantity = :quantity, lineTotalMinor = :total WHERE lineId = :lineId AND orderId = :id") suspend fun updateLine(id: String, lineId: String, quantity: Int, total: Long): Int
    @Query("DELETE FROM order_lines WHERE lineId = :lineId AND orderId = :id") suspend fun deleteLine(id: String, lineId: String): Int
    /**
     * DRAFT-only guard makes payment one-shot: a repeated call returns 0 and keeps the first
     * received, change and eventId.
     */
    @Query("UPDATE local_orders SET status = 'PAID', receivedMinor = :received, changeMinor = :change, eventId = :eventId WHERE orderId = :id AND status = 'DRAFT'") suspend fun markPaid(id: String, received: Long, change: Long, eventId: String): Int
    /**
     * Touches only paid orders still owned locally, so a second call for the same event returns 0.
     */
    @Query("UPDATE local_orders SET ownership = 'BLOCKED' WHERE eventId = :eventId AND status = 'PAID' AND ownership = 'LOCAL'") suspend fun block(eventId: String, reasonCode: String?): Int
    // Compare-and-set on the device sequence counter
    @Query("UPDATE local_session SET nextSequence = :expected + 1 WHERE singleton = 1 AND nextSequence = :expected") suspend fun consumeSequence(expected: Long): Int

    /**
     * Removes every line of the order and returns no count.
     */
    @Query("DELETE FROM order_lines WHERE orderId = :id") suspend fun deleteDraftLines(id: String)
    /**
     * Currency can only switch on an empty draft. For example, a draft with totalMinor 500 returns
     * 0 and keeps its currency.
     */
    @Query("UPDATE local_orders SET currency = :currency WHERE orderId = :id AND status = 'DRAFT' AND totalMinor = 0") suspend fun changeEmptyDraftCurrency(id: String, currency: String): Int
    /**
     * Deletes the order only while it is an empty draft. Any nonzero total or a PAID status leaves
     * it and returns 0.
     */
    @Query("DELETE FROM local_orders WHERE orderId = :id AND status = 'DRAFT' AND totalMinor = 0") suspend fun closeEmptyDraft(id: String): Int

    /**
     * Emits null while no binding row exists, and again after the row is removed.
     */
    @Query("SELECT * FROM device_binding WHERE singleton = 1") fun observeBinding(): Flow<DeviceBinding?>
    @Query("SELECT * FROM device_binding WHERE singleton = 1") suspend fun binding(): DeviceBinding?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveBinding(binding: DeviceBinding)
    /**
     * Does nothing when no binding row exists; nothing is inserted.
     */
    @Query("UPDATE device_binding SET state = :state WHERE singleton = 1") suspend fun bindingState(state: String)

    /**
     * REPLACE on the fixed key 1 keeps exactly one cached menu.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveMenu(cache: MenuCache)
    @Query("SELECT * FROM menu_cache WHERE singleton = 1") suspend fun menu(): MenuCache?
    @Query("SELECT * FROM outbox_events WHERE acknowledged = 0 ORDER BY sequence ASC LIMIT :limit") suspend fun unacknowledged(limit: Int = 20): List<OutboxEvent>
}
