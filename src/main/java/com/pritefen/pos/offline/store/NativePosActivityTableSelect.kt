/*
 * Passes the table picked on the table screen to selectTable by id.
 */
package com.pritefen.pos.offline.store

internal suspend fun NativePosActivity.selectTableFromTableScreen(selected: NativeTable) {
    selectTable(selected.id)
}
