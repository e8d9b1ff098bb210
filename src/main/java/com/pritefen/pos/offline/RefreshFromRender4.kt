package com.pritefen.pos.offline

/**
 * Does nothing beyond calling refresh().
 */
private suspend fun MainActivity.refreshFromRender4() {
    refresh()
}
