/*
 * Runs loadMode before observeMode, so the initial mode loads first.
 */
package com.pritefen.pos.offline

internal suspend fun MainActivity.loadModeAndObserve() {
    loadMode(); observeMode()
}
