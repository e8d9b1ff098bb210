/*
 * Holds one table's order draft as an untyped payload map whose "lines" list is edited immutably,
 * and each edit returns a copy marked dirty. persisted encodes the payload, line count and flags
 * as JSON in a SharedDraft under the scope key, and restore reads that JSON back.
 */
package com.pritefen.pos.offline.store

import java.math.BigDecimal

data class NativeDraft(
    val tableId: Long,
    val orderId: Long?,
    val revision: String?,
    val payload: Map<String, Any?>,
    val originalLineCount: Int,
    val kitchenSent: Boolean,
    val dirty: Boolean,
) {
    val key: String get() = "table:$tableId"
    val lines: List<Map<String, Any?>> get() = payload.nativeList("lines").map { nativeObject(it) }

    fun add(line: Map<String, Any?>): NativeDraft {
        require(lines.size < 200 && line.nativeLong("menuItemId") > 0)
        quantity(line.nativeText("quantity"))
        return copy(payload = payload + ("lines" to lines + line), dirty = true)
    }

    fun changeQuantity(index: Int, step: Int): NativeDraft {
        require(index in lines.indices && step in setOf(-1, 1))
        // After the draft is sent to the kitchen, lines within the first originalLineCount cannot
        // be decreased here.
        check(!(kitchenSent && index < originalLineCount && step < 0)) { "KITCHEN_RETURN_REQUIRED" }
        // For example, quantity "1.5" with step -1 gives 0.5, which is kept, while "1" with step
        // -1 gives 0, which removes the line.
        val next = quantity(lines[index].nativeText("quantity")).add(step.toBigDecimal())
        val mutable = lines.toMutableList()
        if (next <= BigDecimal.ZERO) mutable.removeAt(index) else {
            require(next <= BigDecimal(999))
            // For example, "1.50" plus 1 is stored as "2.5".
            mutable[index] = mutable[index] + ("quantity" to next.stripTrailingZeros().toPlainString())
        }
        return copy(payload = payload + ("lines" to mutable), dirty = true)
    }

    fun note(text: String): NativeDraft = copy(payload = payload + ("note" to text.take(500)), dirty = true)

    fun persisted(scope: NativeScope): SharedDraft = SharedDraft(
        scope.key,
        key,
        tableId,
        orderId,
        revision,
        NativeJson.encode(
            mapOf(
                "payload" to payload,
                "originalLineCount" to originalLineCount,
                "kitchenSent" to kitchenSent,
                "dirty" to dirty,
            )
        ),
        System.currentTimeMillis(),
    )

    companion object {
        fun quantity(value: String): BigDecimal {
            // Allows up to three integer digits and three decimals, such as "12.345", with no sign
            // or exponent.
            require(Regex("[0-9]{1,3}(?:\\.[0-9]{1,3})?").matches(value))
            val parsed = BigDecimal(value)
            require(parsed > BigDecimal.ZERO && parsed <= BigDecimal(999))
            return parsed
        }

        fun restore(value: SharedDraft): NativeDraft {
            val stored = nativeObject(NativeJson.parse(value.payloadJson))
            // A flag stored as anything other than boolean true restores as false.
            return NativeDraft(
                value.tableId,
                value.orderId,
                value.expectedRevision,
                nativeObject(stored["payload"]),
                stored.nativeLong("originalLineCount").toInt(),
                stored["kitchenSent"] == true,
                stored["dirty"] == true,
            )
        }
    }
}
