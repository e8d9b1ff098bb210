/*
 * Pairs using the given input, enters paired mode, resets category and scroll state, reloads the
 * mode, and schedules sync.
 */
package com.pritefen.pos.offline

import com.pritefen.pos.offline.sync.SyncWorker

internal suspend fun MainActivity.pairConnection(input: String) {
    app.connection.pair(input)
    app.setPairedMode(true)
    mobileOrder = false
    category = "all"
    menuScrollY = 0
    orderScrollY = 0
    loadMode()
    observeMode()
    SyncWorker.enqueue(this)
    toast(R.string.pair_success)
}
