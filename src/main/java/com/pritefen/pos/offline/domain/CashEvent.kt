package com.pritefen.pos.offline.domain

import com.pritefen.pos.offline.store.NativeJson

/**
 * The snapshot of one cash sale that a paired device uploads. Its canonical JSON is stored in the
 * outbox and its sha256 is what the server's receipt must repeat.
 */
internal data class CashEvent(
    val eventId: String,
    val sequence: Long,
    val orderId: String,
    val currency: Currency,
    val totalMinor: Long,
    val receivedMinor: Long,
    val closedAt: ClosedAt,
    val lines: List<CashLine>,
) {
    init {
        require(sequence in 1..MAX_SEQUENCE)
        require(lines.size in 1..MAX_LINES)
        lines.forEach(CashLine::validate)
        require(totalMinor == lines.fold(0L) { sum, line -> Math.addExact(sum, line.lineTotalMinor) })
        // Less than the total is not a cash payment.
        require(receivedMinor in totalMinor..MAX_MINOR)
    }

    val changeMinor: Long get() = receivedMinor - totalMinor

    fun canonicalJson(): String = NativeJson.encode(
        mapOf(
            "type" to CASH_EVENT_TYPE,
            "eventId" to eventId,
            "sequence" to sequence,
            "orderId" to orderId,
            "currency" to currency.name,
            "totalMinor" to totalMinor,
            "receivedMinor" to receivedMinor,
            "changeMinor" to changeMinor,
            "closedAt" to closedAt.value,
            "lines" to lines.map(CashLine::asPayload),
        ),
    )
}
