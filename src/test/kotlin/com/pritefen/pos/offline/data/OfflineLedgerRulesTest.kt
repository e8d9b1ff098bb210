/*
 * Exercises OfflineLedger's rules directly against an in-memory Room OfflineDatabase, using a
 * clock the tests can move. It covers drafting and line limits, cash settlement with its
 * permission check and repeated calls, and closing a business cycle. Each test calls initialize
 * first, builds drafts through order and reads results back through the DAO. Failures are compared
 * by exception message, so the ledger's error codes and require's default message are what the
 * tests hold the ledger to.
 */
package com.pritefen.pos.offline.data

import androidx.room.Room
import com.pritefen.pos.offline.domain.CashLine
import com.pritefen.pos.offline.domain.Currency
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflineLedgerRulesTest {
    /**
     * Built on first use in a test and closed after each one.
     */
    private val db by lazy { Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OfflineDatabase::class.java).build() }
    /**
     * The ledger reads time through this lambda, so a test can move time by changing the field, as
     * closeRules does.
     */
    private var clock = 1_700_000_000_000L
    /**
     * This ledger may settle; settleRules builds a second ledger on the same database with
     * demoOnly = false to see the refusal.
     */
    private val ledger by lazy { OfflineLedger(db, OfflineSession(demoOnly = true), now = { clock }) }
    private val dao by lazy { db.ledger() }

    @After
    fun close() = db.close()

    /**
     * Passes when block throws with exactly this message, or when block completes and message is
     * null.
     */
    private suspend fun fails(message: String?, block: suspend () -> Unit) =
        assertEquals(message, runCatching { block() }.exceptionOrNull()?.message)

    /**
     * Takes the current draft in that currency and appends each line to it.
     */
    private suspend fun order(currency: Currency = Currency.USD, vararg lines: CashLine) =
        ledger.draft(currency).also { draft -> lines.forEach { ledger.addLine(draft.orderId, it) } }

    @Test
    fun draftRules() = runBlocking {
        ledger.initialize()
        // Calling initialize twice must not throw, and the first draft is still numbered 1.
        ledger.initialize()
        val draft = order(Currency.USD, CashLine("Rice", 2, 250))
        assertEquals(1L, draft.displayNumber)
        // draft returns the existing open draft instead of creating a new one; asking for another
        // currency is refused.
        assertEquals(draft.orderId, ledger.draft(Currency.USD).orderId)
        fails("DRAFT_CURRENCY_MISMATCH") { ledger.draft(Currency.KHR) }
        fails("DRAFT_CURRENCY_LOCKED") { ledger.changeCurrency(draft.orderId, Currency.KHR) }
        // A single line of 1,000,000,000,000 minor units is refused with AMOUNT_LIMIT.
        fails("AMOUNT_LIMIT") { ledger.addLine(draft.orderId, CashLine("Gold", 1, 1_000_000_000_000)) }
        // The Rice line plus 199 one-unit lines makes 200 lines, so the next line hits
        // ORDER_LINE_LIMIT.
        repeat(199) { ledger.addLine(draft.orderId, CashLine("Tea $it", 1, 1)) }
        fails("ORDER_LINE_LIMIT") { ledger.addLine(draft.orderId, CashLine("Tea", 1, 1)) }
        val rice = dao.lines(draft.orderId).single { it.nameSnapshot == "Rice" }
        ledger.changeQuantity(draft.orderId, rice.lineId, 1)
        // +1 takes Rice from 2 to 3 at 250, which is 750, plus 199 for the other lines: 949.
        assertEquals(750L + 199, dao.order(draft.orderId)!!.totalMinor)
        // A change of 2 fails a bare require, whose default message is Failed requirement.
        fails("Failed requirement.") { ledger.changeQuantity(draft.orderId, rice.lineId, 2) }
        // Three -1 steps take Rice from 3 to 0, which removes the line and leaves a total of 199.
        repeat(3) { ledger.changeQuantity(draft.orderId, rice.lineId, -1) }
        assertEquals(199L, dao.order(draft.orderId)!!.totalMinor)
        assertTrue(dao.lines(draft.orderId).none { it.nameSnapshot == "Rice" })
        ledger.clearDraft(draft.orderId)
        // Clearing keeps the draft row with a zero total, and once the draft is empty its currency
        // may change.
        assertEquals(0L, dao.order(draft.orderId)!!.totalMinor)
        ledger.changeCurrency(draft.orderId, Currency.KHR)
        assertEquals(draft.orderId, ledger.draft(Currency.KHR).orderId)
    }

    @Test
    fun settleRules() = runBlocking {
        ledger.initialize()
        val draft = order(Currency.USD, CashLine("Rice", 2, 250))
        val refusing = OfflineLedger(db, OfflineSession(demoOnly = false), now = { clock })
        fails("OFFLINE_PERMISSION_REQUIRED") { refusing.settleCash(draft.orderId, 500) }
        // 499 received is below the 500 total.
        fails("Failed requirement.") { ledger.settleCash(draft.orderId, 499) }
        assertEquals("DRAFT", dao.order(draft.orderId)!!.status)
        // Refused settles leave the order in DRAFT and write no event.
        assertNull(dao.eventForOrder(draft.orderId))
        val event = ledger.settleCash(draft.orderId, 2000)
        val paid = dao.order(draft.orderId)!!
        // 2000 received against 500 gives 1500 change, and the order records the event ID.
        assertEquals(listOf("PAID", 2000L, 1500L, event.eventId), listOf(paid.status, paid.receivedMinor, paid.changeMinor, paid.eventId))
        assertEquals(1L, event.sequence)
        // Settling again with the same amount returns the same event; a different amount is
        // refused.
        assertEquals(event, ledger.settleCash(draft.orderId, 2000))
        fails("PAID_ORDER_IMMUTABLE") { ledger.settleCash(draft.orderId, 2500) }
        fails("LOCAL_DRAFT_ONLY") { ledger.addLine(draft.orderId, CashLine("Tea", 1, 100)) }
        val next = order(Currency.USD, CashLine("Tea", 1, 100))
        assertEquals(2L, next.displayNumber)
        // Event sequence counts settlements across orders: 1, then 2.
        assertEquals(2L, ledger.settleCash(next.orderId, 100).sequence)
        // A fresh empty draft cannot be settled with 0 received.
        fails("Failed requirement.") { ledger.settleCash(ledger.draft(Currency.USD).orderId, 0) }
    }

    @Test
    fun closeRules() = runBlocking {
        ledger.initialize()
        // The current cycle, read before any sale.
        val cycle = dao.cycle()!!
        ledger.settleCash(order(Currency.USD, CashLine("Rice", 2, 250)).orderId, 500)
        // After the first settle, draft returns a new empty USD draft, so its currency can change
        // to KHR.
        ledger.changeCurrency(ledger.draft(Currency.USD).orderId, Currency.KHR)
        ledger.settleCash(order(Currency.KHR, CashLine("Rice", 1, 1_000_000)).orderId, 1_000_000)
        val open = order(Currency.USD, CashLine("Tea", 1, 100))
        // A draft that holds a line blocks the close, and a cycle ID other than the current one is
        // refused.
        fails("DRAFT_MUST_BE_EMPTY") { ledger.closeCycle(cycle.cycleId) }
        fails("CYCLE_CHANGED") { ledger.closeCycle("another") }
        ledger.clearDraft(open.orderId)
        // Moving the clock shows that the close takes its end time from now.
        clock += 1000
        val close = ledger.closeCycle(cycle.cycleId)
        // Two paid orders, totalled separately by currency: 500 USD minor units and 1,000,000 KHR
        // minor units.
        assertEquals(DailyClose(cycle.cycleId, cycle.startedAtMillis, clock, 2, 500, 1_000_000), close)
        // Closing the same cycle again returns the same close.
        assertEquals(close, ledger.closeCycle(cycle.cycleId))
        // The close marks the remaining empty draft CLOSED.
        assertEquals("CLOSED", dao.order(open.orderId)!!.status)
        val next = ledger.draft(Currency.USD)
        // The next draft belongs to a new cycle and is numbered 1 again.
        assertEquals(listOf(1L, dao.cycle()!!.cycleId), listOf(next.displayNumber, next.businessCycleId))
        assertTrue(next.businessCycleId != cycle.cycleId && dao.cyclePaid(next.businessCycleId).isEmpty())
    }
}
