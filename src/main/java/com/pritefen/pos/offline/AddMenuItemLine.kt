/*
 * Adds a menu item to the current draft order, either by raising the quantity of a matching line
 * or by appending a one-unit line, then refreshes the screen.
 */
package com.pritefen.pos.offline

import com.pritefen.pos.offline.domain.CashLine
import com.pritefen.pos.offline.sync.MenuItem

class AddMenuItemLine(private val activity: MainActivity, private val item: MenuItem, private val price: Long?) {
    suspend operator fun invoke() {
        if (activity.app.pairedMode) activity.app.connection.requireCash()
        val name = item.name(activity.language)
        val dao = activity.app.database.ledger()
        // A match needs the same name snapshot and the same unit price. For example, adding Soup
        // at 450 reuses an existing Soup line at 450, but Soup at 500 adds a new line.
        val current = dao.lines(activity.draft.orderId)
        // The same dish at the same price raises the quantity instead of adding a new line
        val repeated = current.firstOrNull { it.nameSnapshot == name && price != null && it.unitMinor == price }
        if (repeated != null) activity.app.ledger.changeQuantity(activity.draft.orderId, repeated.lineId, 1)
        else activity.app.ledger.addLine(activity.draft.orderId, CashLine(name, 1, price!!))
        activity.refresh(); activity.toast(R.string.dish_added)
    }
}
