package com.pritefen.pos.offline.store

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
 * Password change, logout and refresh operations, which serialise their work
 * through the gate.
 */
class NativePosRepository(
    private val api: NativePosApi,
) {
    private val gate = Mutex()

    @Volatile
    private var session: NativeEmployeeSession? = null

    @Volatile
    private var online = false

    @Volatile
    private var bootstrap: Map<String, Any?>? = null
    private var tableData: Map<String, Any?>? = null
    suspend fun changeInitialPassword(
        current: String,
        replacement: String,
        confirmation: String,
        locale: String,
    ) = gate.withLock {
        require(replacement == confirmation) { "NATIVE_PASSWORD_CONFIRM" }
        require(replacement.length in 3..12 && replacement.trim() == replacement && current.isNotEmpty()) { "NATIVE_PASSWORD_FORMAT" }
        val verified = verifiedSession()
        check(verified.initialPasswordChangeRequired)
        try {
            val changed = api.changePassword(verified, current, replacement)
            // A failed check here is caught below and, not being a 422, signs the user out
            // locally.
            require(changed.scope == verified.scope && !changed.initialPasswordChangeRequired)
            session = changed
            // Calls refreshLocked directly because the Mutex is not reentrant, so calling refresh
            // here would deadlock.
            refreshLocked(locale)
        } catch (error: Exception) {
            // A 422 keeps the session; any other failure signs out locally.
            if ((error as? NativeHttpFailure)?.status != 422) {
                session = null
                bootstrap = null
                tableData = null
                online = false
                api.forgetSession()
            }
            throw error
        }
    }
    suspend fun logout() = gate.withLock {
        // The session is captured before clearing so the server logout can still send its csrf
        // token.
        val current = session
        online = false
        session = null
        bootstrap = null
        tableData = null
        try {
            if (current != null) api.logout(current.csrf)
        } finally {
            // Runs even when the server logout throws, so local credentials are always dropped.
            api.forgetSession()
        }
    }
    suspend fun refresh(locale: String, menu: Boolean = true) = gate.withLock {
        refreshLocked(locale, menu)
    }
}
