/*
 * Ends the activity's repository session by calling logout.
 */
package com.pritefen.pos.offline.store

internal suspend fun NativePosActivity.initialPasswordLogout() {
    repository.logout()
}
