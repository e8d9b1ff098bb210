package com.pritefen.pos.offline

import com.pritefen.pos.offline.domain.CashTenderDraft
import com.pritefen.pos.offline.domain.Currency

internal suspend fun MainActivity.switchCurrency() {
    // The currency can only be switched while the order has no lines.
    if (app.database.ledger().lines(draft.orderId).isNotEmpty()) {
        toast(R.string.currency_locked)
        return
    }
    // USD becomes KHR and any other currency becomes USD.
    currency = if (currency == Currency.USD) Currency.KHR else Currency.USD
    app.ledger.changeCurrency(draft.orderId, currency)
    // The tender restarts at zero in the new currency.
    tender = CashTenderDraft.restore(draft.orderId, 0L, currency, null, null, true)
    // The tender is saved before the screen is redrawn.
    persistTender(); render(); refresh()
}
