/*
 * Calls refresh after a category choice, adding no other steps.
 */
package com.pritefen.pos.offline

internal suspend fun MainActivity.refreshAfterCategoryChoice() {
    refresh()
}
