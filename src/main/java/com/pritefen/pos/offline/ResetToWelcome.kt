/*
 * Saves a pending tender, exits paired mode, resets view state, then reloads mode.
 */
package com.pritefen.pos.offline

internal suspend fun MainActivity.resetToWelcome() {
    if (tender != null) persistTender()
    app.setPairedMode(false)
    mobileOrder = false
    category = "all"
    menuScrollY = 0
    orderScrollY = 0
    loadMode()
    observeMode()
}
