/*
 * Pairs a scope with a CSRF token that must be 64 lowercase hex characters.
 */
package com.pritefen.pos.offline.store

data class NativeEmployeeSession(
    val scope: NativeScope,
    val csrf: String,
    val initialPasswordChangeRequired: Boolean = false,
) {
    init {
        require(csrf.matches(Regex("[a-f0-9]{64}")))
    }
}
