/*
 * Builds a validated member record from a decoded native map and converts its decimal balance into
 * whole minor units. parse rejects a non-positive id, a balance outside 0..999_999_999_999 minor
 * units, a name over 120 characters and a missing boolean PIN policy. code trims and checks member
 * codes, and the checkout code also uses it on codes read back from queued operations.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.domain.Currency
import java.math.BigDecimal

data class NativeMember(val id: Long, val code: String, val name: String, val currency: Currency, val balanceMinor: Long, val paymentPinRequired: Boolean) {
    companion object {
        fun parse(value: Map<String, Any?>): NativeMember {
            val id = value.nativeLong("id"); require(id > 0)
            // longValueExact throws if any fraction is left after scaling: "12.34" becomes 1234,
            // but "12.345" becomes 1234.5 and is rejected.
            val balance = value.nativeDecimal("balance").multiply(BigDecimal(100)).longValueExact()
            require(balance in 0..999_999_999_999)
            val name = value.nativeText("name"); require(name.length <= 120)
            val paymentPinRequired = value["paymentPinRequired"] as? Boolean ?: throw IllegalStateException("NATIVE_MEMBER_PIN_POLICY")
            return NativeMember(
                id = id,
                code = code(value.nativeText("memberCode")),
                name = name,
                currency = Currency.valueOf(value.nativeText("currency")),
                balanceMinor = balance,
                paymentPinRequired = paymentPinRequired,
            )
        }
        fun code(value: String): String {
            // Trimming comes first, so outer whitespace neither counts toward the byte limit nor
            // stays in the returned code.
            val trimmed = value.trim()
            // Non-empty, at most 40 UTF-8 bytes, no control characters
            if (trimmed.isEmpty() || trimmed.toByteArray().size > 40 || trimmed.any { it.code < 32 || it.code == 127 }) {
                throw IllegalArgumentException("NATIVE_MEMBER_CODE")
            }
            return trimmed
        }
    }
}
