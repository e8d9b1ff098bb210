package com.pritefen.pos.offline

/**
 * The mode is loaded first, and only then observed.
 */
private suspend fun MainActivity.loadModeAndObserve() {
    loadMode(); observeMode()
}
