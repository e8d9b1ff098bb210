/*
 * Retries pending repository work and passes whatever retry returns to afterConfirmed.
 */
package com.pritefen.pos.offline.store

internal class RetryPendingTask(
    private val activity: NativePosActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.afterConfirmed(activity.repository.retry())
    }
}
