/*
 * Clears the current draft order in the ledger, then refreshes the screen.
 */
package com.pritefen.pos.offline

class ClearDraftAction(private val activity: MainActivity) { suspend operator fun invoke() { activity.app.ledger.clearDraft(activity.draft.orderId); activity.refresh() } }
