/*
 * Applies a command result: a non-null map goes to afterConfirmed, while null reloads the
 * activity's pending value from the repository.
 */
package com.pritefen.pos.offline.store

internal class CommandResultTask(
    private val result: Map<String, Any?>?,
    private val activity: NativePosActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (result != null) activity.afterConfirmed(result) else activity.pending = activity.repository.pending()
    }
}
