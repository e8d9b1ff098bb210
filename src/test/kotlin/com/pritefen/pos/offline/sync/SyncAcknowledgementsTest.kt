/*
 * Tests that SyncAcknowledgements applies a server reply to the exact events that were sent, all
 * at once or not at all. Two real cash sales are written through OfflineLedger into the paired
 * database, and receipts are then built from those outbox events. Wrong scope, missing receipts,
 * bad status, wrong order or wrong hash are refused and leave both events unacknowledged. A reply
 * covering an event that is already acknowledged is refused, and no other receipt in it is kept.
 */
package com.pritefen.pos.offline.sync

import com.pritefen.pos.offline.OfflineApplication
import com.pritefen.pos.offline.data.OfflineLedger
import com.pritefen.pos.offline.data.OfflineSession
import com.pritefen.pos.offline.data.OutboxEvent
import com.pritefen.pos.offline.domain.CashLine
import com.pritefen.pos.offline.domain.Currency
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncAcknowledgementsTest {
    private val db = (RuntimeEnvironment.getApplication() as OfflineApplication).pairedDatabase
    /**
     * Cash authorisation is a no-op here, so sales settle without a signed-in cashier.
     */
    private val ledger = OfflineLedger(db, OfflineSession(demoOnly = false), authorizeCash = {})

    /**
     * Settles a one-line sale for its exact price and returns the outbox event it records.
     */
    private suspend fun sale(unitMinor: Long): OutboxEvent {
        val order = ledger.draft(Currency.USD)
        ledger.addLine(order.orderId, CashLine("Iced coffee", 1, unitMinor))
        return ledger.settleCash(order.orderId, unitMinor)
    }

    /**
     * One receipt per sent event, in send order, with cursor 40 + its index.
     */
    private fun reply(identity: RegisteredDevice, sent: List<OutboxEvent>, status: String = "accepted") =
        SyncReply(identity.deviceId, identity.storeUuid, sent.mapIndexed { index, event -> SyncReceipt(event.eventId, event.sequence, event.payloadSha256, 40L + index, status) })

    private fun refused(message: String, apply: suspend () -> Unit) =
        assertEquals(message, assertThrows(IllegalStateException::class.java) { runBlocking { apply() } }.message)

    @Test
    fun receiptsAcknowledgeTheSentEventsInOrderOrNothing() = runBlocking {
        ledger.initialize()
        val sent = listOf(sale(150), sale(300))
        val identity = RegisteredDevice(db.ledger().device()!!.instanceId, "7c9e6679-7425-40de-944b-e07fc1f90ae7")
        val acks = SyncAcknowledgements(db)
        val good = reply(identity, sent)

        // Only the store uuid differs from the identity.
        refused("ACK_SCOPE_MISMATCH") { acks.apply(identity.copy(storeUuid = "0f8fad5b-d9cb-469f-a165-70867728950e"), sent, good) }
        // One receipt for two sent events is refused.
        refused("ACK_INCOMPLETE") { acks.apply(identity, sent, good.copy(receipts = good.receipts.take(1))) }
        // "rejected" receipts do not acknowledge anything.
        refused("ACK_EVENT_MISMATCH") { acks.apply(identity, sent, reply(identity, sent, status = "rejected")) }
        // Receipts in reverse order are refused even though each one is correct on its own.
        refused("ACK_EVENT_MISMATCH") { acks.apply(identity, sent, good.copy(receipts = good.receipts.reversed())) }
        refused("ACK_EVENT_MISMATCH") { acks.apply(identity, sent, good.copy(receipts = listOf(good.receipts[0], good.receipts[1].copy(payloadSha256 = "d".repeat(64))))) }
        // After every refusal, both events are still unacknowledged in their original order.
        assertEquals(sent.map { it.eventId }, db.ledger().unacknowledged(25).map { it.eventId })

        // The second event acknowledged on its own, then a reply for both: the first receipt's write is undone.
        acks.apply(identity, sent.drop(1), reply(identity, sent.drop(1), status = "duplicate"))
        refused("ACK_STATE_MISMATCH") { acks.apply(identity, sent, good) }
        // The first event is still the only unacknowledged one.
        assertEquals(listOf(sent[0].eventId), db.ledger().unacknowledged(25).map { it.eventId })

        acks.apply(identity, sent.take(1), good.copy(receipts = good.receipts.take(1)))
        assertEquals(emptyList<OutboxEvent>(), db.ledger().unacknowledged(25))
        // The first receipt's cursor is 40 + 0, and it is stored on the event together with ACKED.
        assertEquals("ACKED" to 40L, db.ledger().eventForOrder(sent[0].orderId)!!.let { it.state to it.serverCursor })
    }
}
