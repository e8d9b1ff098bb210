/*
 * Logs out, then clears the table, order and draft.
 */
package com.pritefen.pos.offline.store

internal suspend fun NativePosActivity.signOutFromOrderScreen() {
    repository.logout()
    table = null
    order = null
    draft = null
}
