/*
 * Converts between unsigned decimal text and whole minor units using the currency's scale.
 */
package com.pritefen.pos.offline.domain

import java.math.BigDecimal
import java.math.RoundingMode

object Money {
    private val grammar = Regex("[0-9]{1,13}(\\.[0-9]{1,2})?")
    fun parseMinor(text: String, currency: Currency): Long {
        require(grammar.matches(text))
        // For example, "12.5" becomes 12.50 and then 1250, and with at most two decimals no
        // rounding is needed.
        val value = BigDecimal(text).setScale(currency.scale, RoundingMode.UNNECESSARY)
            .movePointRight(currency.scale)
            .longValueExact()
        // Thirteen integer digits can exceed MAX_MINOR.
        require(value in 0L..MAX_MINOR)
        return value
    }

    fun formatMinor(value: Long, currency: Currency): String =
        BigDecimal.valueOf(value, currency.scale).setScale(currency.scale).toPlainString()
}
