package com.pritefen.pos.offline.domain

internal data class CashTenderDraft(
    val orderId: String,
    val text: String,
    val automatic: Boolean,
) {
    /**
     * A hand edit turns off automatic mode, so later total changes leave the typed amount alone.
     */
    fun edited(value: String): CashTenderDraft {
        return copy(text = value, automatic = false)
    }

    /**
     * Only automatic drafts follow the total. A typed amount is returned unchanged.
     */
    fun totalChanged(totalMinor: Long, currency: Currency): CashTenderDraft {
        return if (automatic) copy(
            text = Money.formatMinor(totalMinor, currency)
        ) else this
    }

    companion object {
        fun restore(
            orderId: String,
            totalMinor: Long,
            currency: Currency,
            savedOrderId: String?,
            savedText: String?,
            savedAutomatic: Boolean,
        ): CashTenderDraft {
            // The saved draft is reused only when both the order matches and text exists. A null
            // text starts a fresh automatic draft even for the same order.
            return if (savedOrderId == orderId && savedText != null) {
                // Same order: keep the saved text and mode, then apply the current total.
                CashTenderDraft(
                    orderId = orderId,
                    text = savedText,
                    automatic = savedAutomatic
                )
                    .totalChanged(totalMinor, currency)
            } else {
                // 無草稿、或草稿屬於舊訂單時，重建最新金額，讓舊金額永遠不能跨訂單。
                // Without a draft, or when it belongs to an old order, rebuild from the current
                // total so an old amount can never cross an order boundary.
                CashTenderDraft(
                    orderId = orderId,
                    text = Money.formatMinor(totalMinor, currency),
                    automatic = true
                )
            }
        }
    }
}
