/*
 * Pulls connection data, reloads and redraws the menu, then schedules an upload.
 */
package com.pritefen.pos.offline

import com.pritefen.pos.offline.sync.SyncWorker

internal suspend fun MainActivity.pullAndRefresh() {
    // Unpaired mode only shows a toast.
    if (!app.pairedMode) return toast(R.string.connection_sample)
    app.connection.pull()
    reloadMenu()
    render()
    refresh()
    SyncWorker.enqueue(this)
    toast(R.string.upload_scheduled)
}
