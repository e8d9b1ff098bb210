/*
 * Refreshes the repository, reloads a table and its first order, and then resets the screen state.
 * The other function loads one order, but only when no unsaved draft is present.
 */
package com.pritefen.pos.offline.store

internal suspend fun NativePosActivity.reloadOrderForTable(nextTable: NativeTable) {
    repository.refresh(localeCode)
    // Throws if the refreshed tables do not contain exactly one table with this id.
    val freshTable = tables().single { it.id == nextTable.id }
    // Read before the draft for this table is discarded further down.
    val rejectedOpenCommand = repository.lastCommand("table:${nextTable.id}")
    val nextOrder = freshTable.orders.firstOrNull()?.let { summary ->
        try {
            repository.loadOrder(summary.id, localeCode)
        } catch (error: NativeHttpFailure) {
            // A 403 is tolerated only when the table's last command was create or clear and it
            // ended in CONFLICT; the order then becomes null.
            val absentLocalOperation = error.status == 403 &&
                rejectedOpenCommand?.state == "CONFLICT" &&
                rejectedOpenCommand.command in setOf("create", "clear")
            if (!absentLocalOperation) throw error
            null
        }
    }
    // Reached only if loading did not throw, so a failure leaves the screen state unchanged.
    repository.discardDraft("table:${nextTable.id}")
    table = freshTable
    order = nextOrder
    // Only an editable order gets a fresh draft; otherwise the draft is null.
    draft = nextOrder?.takeIf(NativeOrder::editable)?.draft()
    conflicted = false
    message = ""
    lastScroll = 0
}

internal suspend fun NativePosActivity.loadOrderForSummary(
    summary: NativeOrderSummary
) {
    // Throws IllegalStateException when a draft has unsaved changes; a null draft passes.
    check(draft?.dirty != true) { "NATIVE_LOCAL_DRAFT_PRESENT" }
    order = repository.loadOrder(summary.id, localeCode)
    draft = order?.takeIf(NativeOrder::editable)?.draft()
}
