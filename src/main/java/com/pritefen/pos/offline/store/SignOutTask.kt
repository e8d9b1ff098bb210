/*
 * Logs out through the repository, then sets the activity's table, order and draft to null.
 */
package com.pritefen.pos.offline.store

internal class SignOutTask(
    private val activity: NativePosActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.repository.logout()
        activity.table = null
        activity.order = null
        activity.draft = null
    }
}
