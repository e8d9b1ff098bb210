/*
 * Closes a business cycle in the ledger, then reloads the draft and tender and resets the order
 * scroll.
 */
package com.pritefen.pos.offline

import com.pritefen.pos.offline.data.BusinessCycle

internal suspend fun MainActivity.dailyCloseCycle(cycle: BusinessCycle) {
    try {
        app.ledger.closeCycle(cycle.cycleId)
        draft = app.ledger.draft(currency)
        restoreTender()
        orderScrollY = 0
        refresh()
        toast(R.string.daily_close_saved)
    } catch (error: IllegalStateException) {
        // Only this message gets a toast; other state errors rethrow.
        if (error.message == "DRAFT_MUST_BE_EMPTY") toast(R.string.daily_close_draft_required) else throw error
    }
}
