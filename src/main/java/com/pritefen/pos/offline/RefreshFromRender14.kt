package com.pritefen.pos.offline

/**
 * Does nothing beyond calling refresh().
 */
private suspend fun MainActivity.refreshFromRender14() {
    refresh()
}
