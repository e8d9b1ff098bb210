/*
 * Passes the table picked from a cell to selectTable by id.
 */
package com.pritefen.pos.offline.store

internal suspend fun NativePosActivity.selectTableFromCell(selected: NativeTable) {
    selectTable(selected.id)
}
