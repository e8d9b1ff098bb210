/*
 * Builds a typed, validated order snapshot from a raw key-value map, and can turn an editable
 * snapshot into a NativeDraft. parse reads the lines, checks the optional write payload against
 * them, and keeps the raw map beside the typed fields. Any failed require throws
 * IllegalArgumentException, so a malformed map yields no order.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.domain.Currency
import java.math.BigDecimal

data class NativeOrder(
    val id: Long,
    val number: String,
    val businessDate: String?,
    val tableId: Long?,
    val tableCode: String,
    val status: String,
    val revision: String,
    val currency: Currency,
    val totalMinor: Long,
    val lines: List<NativeOrderLine>,
    val editable: Boolean,
    val sendAllowed: Boolean,
    val cashAllowed: Boolean,
    val voidAllowed: Boolean,
    val kitchenSent: Boolean,
    val writePayload: Map<String, Any?>?,
    val raw: Map<String, Any?>
) {
    fun draft(): NativeDraft {
        // parse already ensures an editable order has a write payload, but tableId may still be
        // null, so all three are checked here.
        check(editable && writePayload != null && tableId != null)
        return NativeDraft(tableId, id, revision, writePayload, lines.size, kitchenSent, false)
    }

    companion object {
        fun parse(raw: Map<String, Any?>): NativeOrder {
            // Parsing stops unless the map's amountScale reads exactly 100.
            require(nativeLong(raw, "amountScale") == 100L)
            val lines = nativeList(raw, "lines").map {
                val line = nativeObject(it)
                // The result is discarded; the line keeps the original quantity text.
                val quantity = nativeText(line, "quantity"); NativeDraft.quantity(quantity)
                NativeOrderLine(
                    id(line, "id"), nullableId(line, "menuItemId"), nativeText(line, "name"),
                    quantity, minor(line, "unitMinor"), minor(line, "lineTotalMinor"), nativeText(line, "lineNote")
                )
            }
            require(lines.size <= 200)
            val write = raw["writePayload"]?.let { nativeObject(it) }
            write?.let { payload ->
                val writeLines = nativeList(payload, "lines").map(::nativeObject)
                // Write lines must match display lines one to one and in order. compareTo, unlike
                // equals, ignores scale, so "2.50" matches "2.5".
                require(writeLines.size == lines.size)
                writeLines.forEachIndexed { index, line ->
                    require(id(line, "menuItemId") == lines[index].itemId &&
                        BigDecimal(nativeText(line, "quantity")).compareTo(BigDecimal(lines[index].quantity)) == 0)
                }
            }
            val editable = flag(raw, "editable")
            require(!editable || write != null)
            // The number falls back to orderNo when displayNumber is missing or not a string.
            // kitchenSent is true if the flag is true or the status is "sent".
            return NativeOrder(
                id(raw, "id"), raw["displayNumber"] as? String ?: nativeText(raw, "orderNo"),
                raw["numberingBusinessDate"] as? String,
                nullableId(raw, "tableId"), raw["tableCode"] as? String ?: "",
                nativeText(raw, "status"), revision(raw), Currency.valueOf(nativeText(raw, "currency")),
                minor(raw, "totalMinor"), lines, editable, flag(raw, "sendAllowed"),
                flag(raw, "cashCheckoutAllowed"), flag(raw, "voidAllowed"),
                raw["kitchenSent"] == true || raw["status"] == "sent", write, raw
            )
        }
    }
}
