/*
 * One priced sale line; validate checks the name and the guarded total, and asPayload exports the
 * fields plus that total.
 */
package com.pritefen.pos.offline.domain

internal data class CashLine(
    val nameSnapshot: String,
    val quantity: Int,
    val unitMinor: Long,
) {
    val lineTotalMinor: Long
        get() {
            require(quantity in 1..10_000 && unitMinor in 0L..MAX_MINOR)
            // Dividing first avoids overflow: with quantity 3, the price may be at most
            // 333,333,333,333, which keeps the product within MAX_MINOR.
            require(unitMinor <= MAX_MINOR / quantity)
            return unitMinor * quantity
        }

    fun validate() {
        val encoded = nameSnapshot.toByteArray(Charsets.UTF_8)
        require(!nameSnapshot.isBlank() && encoded.size <= MAX_NAME_UTF8_BYTES)
        // Rejects control characters such as tab and newline.
        require(nameSnapshot.none { it < ' ' })
        // The name must survive a UTF-8 round trip unchanged.
        require(String(encoded, Charsets.UTF_8) == nameSnapshot)
        // Reading the total runs its range checks.
        lineTotalMinor
    }

    fun asPayload(): Map<String, Any> {
        return mapOf(
            "nameSnapshot" to nameSnapshot,
            "quantity" to quantity,
            "unitMinor" to unitMinor,
            "lineTotalMinor" to lineTotalMinor
        )
    }
}
