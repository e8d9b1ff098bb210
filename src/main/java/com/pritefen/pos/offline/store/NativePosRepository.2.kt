package com.pritefen.pos.offline.store

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativePosRepository(private val api: NativePosApi) {
    @Volatile
    private var bootstrap: Map<String, Any?>? = null

    @Volatile
    private var online: Boolean = false

    @Volatile
    private var session: NativeEmployeeSession? = null

    private var tableData: Map<String, Any?>? = null

    private val gate = Mutex()

    suspend fun login(store: String, employee: String, password: String, locale: String) = gate.withLock {
        // Limits apply to the untrimmed input, so surrounding spaces count toward them.
        require(store.length in 1..40)
        require(employee.length in 1..40)
        require(password.length in 1..200)
        // Clear the previous session first, so that if login or the pending check throws, the
        // repository stays logged out.
        session = null
        bootstrap = null
        tableData = null
        online = false
        api.forgetSession()
        val normalizedStore = store.trim()
        val normalizedEmployee = employee.trim()
        val nextSession = api.login(normalizedStore, normalizedEmployee, password)
        // Reject a different employee while any pending record exists.
        val pending = getDao().anyPending()
        if (pending != null && pending.scopeKey != nextSession.scope.key) {
            api.forgetSession()
            throw NativeHttpFailure(403, "NATIVE_ORIGINAL_EMPLOYEE_REQUIRED")
        }
        session = nextSession
        if (!nextSession.initialPasswordChangeRequired) {
            try {
                refreshLocked(locale)
            } catch (error: Exception) {
                // A failed refresh undoes the whole login, so callers never keep a session without
                // its bootstrap data.
                online = false
                session = null
                bootstrap = null
                tableData = null
                api.forgetSession()
                throw error
            }
        }
    }

}
