/*
 * Checks that a reply answers exactly the sent batch, for this device and store, with durable,
 * matching receipts, without touching storage.
 */
package com.pritefen.pos.offline.sync

import com.pritefen.pos.offline.data.OutboxEvent

fun validateAcknowledgements(identity: RegisteredDevice, sent: List<OutboxEvent>, reply: SyncReply) {
    check(reply.deviceId == identity.deviceId && reply.storeUuid == identity.storeUuid) { "ACK_SCOPE_MISMATCH" }
    // An empty batch fails here; for example, 3 sent events with 2 receipts throws ACK_INCOMPLETE.
    check(sent.isNotEmpty() && reply.receipts.size == sent.size) { "ACK_INCOMPLETE" }
    reply.receipts.forEachIndexed { index, receipt ->
        val event = sent[index]
        check(receipt.status in setOf("accepted", "duplicate") &&
            receipt.cursor > 0 &&
            receipt.eventId == event.eventId &&
            receipt.sequence == event.sequence &&
            receipt.payloadSha256 == event.payloadSha256) { "ACK_EVENT_MISMATCH" }
    }
}
