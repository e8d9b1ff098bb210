/*
 * Applies a sync reply to the local ledger inside one Room transaction, so each sent outbox event
 * is marked acknowledged only when the whole reply checks out. validateAcknowledgements first
 * checks the batch as a whole: scope, receipt count and every receipt. Each receipt is then
 * written through db.ledger().acknowledge. A failed check throws IllegalStateException, which
 * rolls back the transaction so no partial acknowledgements stay.
 */
package com.pritefen.pos.offline.sync

import androidx.room.withTransaction
import com.pritefen.pos.offline.data.OfflineDatabase
import com.pritefen.pos.offline.data.OutboxEvent

class SyncAcknowledgements(private val db: OfflineDatabase) {
    suspend fun apply(identity: RegisteredDevice, sent: List<OutboxEvent>, reply: SyncReply) {
        db.withTransaction {
            check(reply.deviceId == identity.deviceId && reply.storeUuid == identity.storeUuid) { "ACK_SCOPE_MISMATCH" }
            validateAcknowledgements(identity, sent, reply)
            // Receipts pair with sent events by position, so the reply must keep send order; the
            // earlier size check keeps sent[index] in bounds.
            reply.receipts.forEachIndexed { index, receipt ->
                val event = sent[index]
                check(receipt.status in setOf("accepted", "duplicate")) { "ACK_NOT_DURABLE" }
                check(
                    receipt.eventId == event.eventId &&
                        receipt.sequence == event.sequence &&
                        receipt.payloadSha256 == event.payloadSha256 &&
                        receipt.cursor > 0,
                ) { "ACK_EVENT_MISMATCH" }
                val updated = db.ledger().acknowledge(
                    receipt.eventId,
                    receipt.sequence,
                    receipt.payloadSha256,
                    receipt.cursor,
                )
                // Exactly one ledger row must change per receipt; any other count aborts the
                // batch.
                check(updated == 1) { "ACK_STATE_MISMATCH" }
            }
        }
    }
}
