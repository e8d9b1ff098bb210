package com.pritefen.pos.offline

import java.util.concurrent.CancellationException

internal suspend fun MainActivity.action(block: suspend () -> Unit) {
    try {
        block()
    } catch (exception: CancellationException) {
        // Rethrow cancellation so a cancelled coroutine stops instead of showing the failure
        // toast.
        throw exception
    } catch (_: Exception) {
        toast(R.string.operation_failed)
        refreshConnection()
        updateStatus()
    } finally {
        // Runs after success, failure and cancellation alike.
        busy = false
        // checkout and draft are lateinit; skip the update until both are set up
        try {
            checkout.isEnabled = draft.totalMinor > 0 &&
                (!app.pairedMode || connectionState == "ACTIVE")
        } catch (_: UninitializedPropertyAccessException) {
        }
    }
}
