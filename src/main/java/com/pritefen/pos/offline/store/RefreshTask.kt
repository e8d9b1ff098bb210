/*
 * Refreshes the repository for the activity's locale code, then calls refreshSelected after that
 * suspend call returns.
 */
package com.pritefen.pos.offline.store

internal class RefreshTask(
    private val activity: NativePosActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.repository.refresh(activity.localeCode)
        activity.refreshSelected()
    }
}
