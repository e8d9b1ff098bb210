/*
 * Gate for offline cash: demo sessions always pass; otherwise verified, unexpired permission is
 * required.
 */
package com.pritefen.pos.offline.data

data class OfflineSession(
    val demoOnly: Boolean,
    val verifiedCashPermission: Boolean = false,
    val expiresAtMillis: Long = 0,
) {
    fun requireCash(now: Long) { check(demoOnly || (verifiedCashPermission && expiresAtMillis > now)) { "OFFLINE_PERMISSION_REQUIRED" } }
}
