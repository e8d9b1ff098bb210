/*
 * Keeps a cash-sale ledger in a Room database, and runs every public operation in one transaction
 * through the DAO so a failed check rolls back that call's writes. initialize seeds the device
 * state and a business cycle. draft opens or reuses a draft order, and the line methods edit it
 * while keeping its stored total in step with its lines. settleCash turns the draft into a paid
 * order with an outbox event, and closeCycle totals the paid orders and starts a new cycle.
 * Display numbers and device sequences are read, used, then consumed inside the same transaction.
 */
package com.pritefen.pos.offline.data

import androidx.room.withTransaction
import com.pritefen.pos.offline.domain.CashEvent
import com.pritefen.pos.offline.domain.CashLine
import com.pritefen.pos.offline.domain.ClosedAt
import com.pritefen.pos.offline.domain.Currency
import com.pritefen.pos.offline.domain.MAX_LINES
import com.pritefen.pos.offline.domain.MAX_MINOR
import com.pritefen.pos.offline.domain.MAX_SEQUENCE
import com.pritefen.pos.offline.store.NativeJson as CanonicalJson
import java.util.UUID

/**
 * The clock and the cash authorization can be replaced; by default, authorization passes the
 * current clock time to the session.
 */
class OfflineLedger(
    private val db: OfflineDatabase,
    private val session: OfflineSession,
    private val now: () -> Long = System::currentTimeMillis,
    private val authorizeCash: suspend () -> Unit = { session.requireCash(now()) },
) {
    val dao = db.ledger()

    // Both seeding writes share one transaction, so if the cycle insert fails, the device insert
    // is undone too.
    suspend fun initialize() = db.withTransaction {
        dao.initializeDevice(DeviceState(instanceId = UUID.randomUUID().toString()))
        dao.initializeCycle(BusinessCycle(cycleId = UUID.randomUUID().toString(), startedAtMillis = now()))
    }

    suspend fun draft(currency: Currency): LocalOrder = db.withTransaction {
        // An existing draft is reused only if its currency matches; a different currency fails
        // here rather than switching the draft.
        dao.currentDraft()?.let { draft ->
            check(draft.currency == currency.name) { "DRAFT_CURRENCY_MISMATCH" }
            return@withTransaction draft
        }
        val cycle = dao.cycle()!!
        val displayNumber = cycle.nextDisplayNumber
        // The range excludes Long.MAX_VALUE, and 0 or negative numbers are rejected.
        check(displayNumber in 1 until Long.MAX_VALUE) { "DISPLAY_NUMBER_EXHAUSTED" }
        // The number read above is consumed after the insert, and the call fails if that update
        // touches anything other than one row; the rollback then also removes the inserted order.
        LocalOrder(
            orderId = UUID.randomUUID().toString(),
            currency = currency.name,
            createdAtMillis = now(),
            displayNumber = cycle.nextDisplayNumber,
            businessCycleId = cycle.cycleId,
        )
            .also { dao.insertOrder(it); check(dao.consumeDisplayNumber(cycle.cycleId, displayNumber) == 1) }
    }

    suspend fun closeCycle(expectedCycleId: String): DailyClose = db.withTransaction {
        // A close already stored for this cycle is returned at once, so a retry after success
        // gives back the same record.
        dao.dailyClose(expectedCycleId)?.let { return@withTransaction it }
        val cycle = dao.cycle()!!
        check(cycle.cycleId == expectedCycleId) { "CYCLE_CHANGED" }
        val draft = dao.currentDraft()
        // A draft may exist at close only if it has a zero total and no lines; it is then closed
        // so it does not carry into the next cycle.
        check(draft == null || (draft.totalMinor == 0L && dao.lines(draft.orderId).isEmpty())) { "DRAFT_MUST_BE_EMPTY" }
        // The count covers every paid order, but only USD and KHR totals are summed.
        val paid = dao.cyclePaid(expectedCycleId)
        val close = DailyClose(
            cycle.cycleId,
            cycle.startedAtMillis,
            now(),
            paid.count(),
            paid.sumTotalMinor("USD"),
            paid.sumTotalMinor("KHR"),
        )
        dao.insertDailyClose(close)
        draft?.let { check(dao.closeEmptyDraft(it.orderId) == 1) }
        // The new cycle gets a fresh id and starts at the close time.
        check(dao.advanceCycle(cycle.cycleId, UUID.randomUUID().toString(), close.closedAtMillis) == 1)
        close
    }

    internal suspend fun addLine(orderId: String, line: CashLine) = db.withTransaction {
        line.validate()
        val order = dao.order(orderId) ?: error("ORDER_NOT_FOUND")
        check(order.status == "DRAFT" && order.ownership == "LOCAL") { "LOCAL_DRAFT_ONLY" }
        // The count is checked before the insert, so an order holds at most MAX_LINES lines.
        check(dao.lines(orderId).size < MAX_LINES) { "ORDER_LINE_LIMIT" }
        val nextTotal = order.totalMinor + line.lineTotalMinor
        // For example, a total of 1500 plus a line of 250 gives 1750, which is accepted only if it
        // is at most MAX_MINOR; a result below 0 fails.
        check(nextTotal in 0..MAX_MINOR) { "AMOUNT_LIMIT" }
        dao.insertLine(OrderLine(orderId, UUID.randomUUID().toString(), line.nameSnapshot, line.quantity, line.unitMinor, line.lineTotalMinor))
        check(dao.updateDraftTotal(orderId, nextTotal) == 1)
    }

    suspend fun changeCurrency(orderId: String, currency: Currency) = db.withTransaction {
        check(dao.lines(orderId).isEmpty()) { "DRAFT_CURRENCY_LOCKED" }
        check(dao.changeEmptyDraftCurrency(orderId, currency.name) == 1) { "LOCAL_EMPTY_DRAFT_ONLY" }
    }

    suspend fun changeQuantity(orderId: String, lineId: String, delta: Int) = db.withTransaction {
        require(delta == 1 || delta == -1)
        val order = checkNotNull(dao.order(orderId))
        check(order.status == "DRAFT" && order.ownership == "LOCAL")
        // single throws if the line id is absent from this order.
        val line = dao.lines(orderId).single { it.lineId == lineId }
        val nextQuantity = line.quantity + delta
        // A quantity of 1 with a delta of -1 deletes the line.
        if (nextQuantity == 0) {
            dao.deleteLine(orderId, lineId)
        } else {
            val updated = CashLine(line.nameSnapshot, nextQuantity, line.unitMinor)
            updated.validate()
            check(dao.updateLine(orderId, lineId, nextQuantity, updated.lineTotalMinor) == 1)
        }
        // The total is recomputed from the stored lines rather than adjusted by the change.
        val total = dao.lines(orderId).sumOf { it.lineTotalMinor }
        check(total in 0..MAX_MINOR)
        check(dao.updateDraftTotal(orderId, total) == 1)
    }

    suspend fun clearDraft(orderId: String) = db.withTransaction {
        val order = checkNotNull(dao.order(orderId))
        check(order.status == "DRAFT" && order.ownership == "LOCAL")
        dao.deleteDraftLines(orderId)
        check(dao.updateDraftTotal(orderId, 0) == 1)
    }

    suspend fun settleCash(orderId: String, receivedMinor: Long): OutboxEvent = db.withTransaction {
        // Authorization runs before any read, so a refusal fails the whole call.
        authorizeCash()
        val order = dao.order(orderId) ?: error("ORDER_NOT_FOUND")
        check(order.ownership == "LOCAL") { "SHARED_ORDER_REQUIRES_OWNER_NODE" }
        // A repeat call with the same received amount returns the stored event; a different amount
        // fails.
        if (order.status == "PAID") {
            check(order.receivedMinor == receivedMinor) { "PAID_ORDER_IMMUTABLE" }
            return@withTransaction dao.eventForOrder(orderId) ?: error("PAID_ORDER_EVENT_MISSING")
        }
        check(order.status == "DRAFT") { "ORDER_STATE_INVALID" }
        val device = dao.device()!!
        check(device.nextSequence in 1..MAX_SEQUENCE) { "DEVICE_SEQUENCE_EXHAUSTED" }
        val event = CashEvent(
            UUID.randomUUID().toString(),
            device.nextSequence,
            orderId,
            order.currency.let(Currency::valueOf),
            order.totalMinor,
            receivedMinor,
            ClosedAt.fromMillis(now()),
            dao.lines(orderId).map { CashLine(it.nameSnapshot, it.quantity, it.unitMinor) },
        )
        val json = event.canonicalJson()
        // The canonical JSON is stored with its SHA-256 hash.
        val outbox = OutboxEvent(event.eventId, orderId, device.nextSequence, json, CanonicalJson.sha256(json))
        check(dao.markPaid(orderId, receivedMinor, event.changeMinor, event.eventId) == 1)
        dao.insertEvent(outbox)
        check(dao.consumeSequence(device.nextSequence) == 1)
        outbox
    }

    // Math.addExact throws on overflow instead of wrapping.
    private fun List<LocalOrder>.sumTotalMinor(currency: String): Long =
        filter { it.currency == currency }.fold(0L) { sum, order -> Math.addExact(sum, order.totalMinor) }
}
