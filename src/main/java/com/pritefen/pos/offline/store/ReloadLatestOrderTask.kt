package com.pritefen.pos.offline.store

// Drops the table's local draft and reloads the order from the repository.
internal class ReloadLatestOrderTask(
    private val activity: NativePosActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Both order and table must be set, or !! throws before the draft is discarded.
        val previous = activity.order!!
        val current = activity.table!!
        // The draft key is the table id with a "table:" prefix, e.g. table 5 gives "table:5".
        activity.repository.discardDraft("table:${current.id}")
        activity.order = activity.repository.loadOrder(previous.id, activity.localeCode)
        // A non-editable order gets no draft.
        activity.draft = if (activity.order!!.editable) activity.order!!.draft() else null
        activity.message = ""
        activity.conflicted = false
    }
}
