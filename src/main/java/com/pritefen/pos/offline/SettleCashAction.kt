/*
 * Settles the draft order with the cash typed into the cash field. It then shows a dialog with the
 * saved notice and the change due, and starts a fresh draft.
 */
package com.pritefen.pos.offline

import android.app.AlertDialog
import com.pritefen.pos.offline.domain.Money
import com.pritefen.pos.offline.sync.SyncWorker

class SettleCashAction(private val activity: MainActivity) {
    suspend operator fun invoke() {
        val received = Money.parseMinor(activity.cash.text.toString(), activity.currency)
        activity.app.ledger.settleCash(activity.draft.orderId, received)
        if (activity.app.pairedMode) SyncWorker.enqueue(activity)
        // Change is the cash received minus the total, in minor units. For example, 2000 received
        // on a total of 1750 gives 250.
        val change = received - activity.draft.totalMinor
        AlertDialog.Builder(activity).setMessage(activity.getString(if (activity.app.pairedMode) R.string.paired_saved_notice else R.string.saved_notice) + "\n\n" + activity.getString(R.string.cash_change, Money.formatMinor(change, activity.currency), activity.currency.name)).setPositiveButton(android.R.string.ok, null).show()
        activity.draft = activity.app.ledger.draft(activity.currency); activity.restoreTender(); activity.refresh()
    }
}
