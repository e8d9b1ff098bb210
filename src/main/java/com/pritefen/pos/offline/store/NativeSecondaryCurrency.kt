/*
 * Converts an amount in the base currency into the other of USD and KHR at a parsed USD-to-KHR
 * rate.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.domain.Currency
import com.pritefen.pos.offline.domain.MAX_MINOR

import java.math.BigDecimal
import java.math.RoundingMode

data class NativeSecondaryCurrency(val base: Currency, val usdKhrRate: BigDecimal) {
    val currency get() = if (base == Currency.USD) Currency.KHR else Currency.USD
    fun minor(amount: Long): Long {
        require(amount in 0..MAX_MINOR)
        val raw = BigDecimal.valueOf(amount)
        // From USD, multiply by the rate and round half-up to a whole hundred: 123 at 4105 gives
        // 504915, then 5049, then 504900.
        return if (base == Currency.USD) raw.multiply(usdKhrRate).divide(BigDecimal(100), 0, RoundingMode.HALF_UP).multiply(BigDecimal(100)).longValueExact()
        else raw.divide(usdKhrRate, 0, RoundingMode.HALF_UP).longValueExact()
    }
    companion object {
        fun parse(base: Currency, raw: Any?): NativeSecondaryCurrency? {
            val rate = raw?.toString()?.toBigDecimalOrNull() ?: return null
            // Null when the rate does not parse or falls outside (0, 1000000].
            return if (rate > BigDecimal.ZERO && rate <= BigDecimal("1000000")) NativeSecondaryCurrency(base, rate) else null
        }
    }
}
