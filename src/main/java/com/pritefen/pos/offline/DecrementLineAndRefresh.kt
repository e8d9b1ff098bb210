/*
 * Lowers the line's quantity by one in the ledger, then refreshes.
 */
package com.pritefen.pos.offline

import com.pritefen.pos.offline.data.OrderLine

internal suspend fun MainActivity.decrementLineAndRefresh(line: OrderLine) {
    app.ledger.changeQuantity(draft.orderId, line.lineId, -1)
    refresh()
}
