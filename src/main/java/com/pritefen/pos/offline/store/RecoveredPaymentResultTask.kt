package com.pritefen.pos.offline.store

internal class RecoveredPaymentResultTask(
    private val result: Map<String, Any?>?,
    private val activity: NativePosActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A null result skips confirmation and only reloads the pending list.
        if (result != null) activity.afterConfirmed(result) else activity.pending = activity.repository.pending()
    }
}
