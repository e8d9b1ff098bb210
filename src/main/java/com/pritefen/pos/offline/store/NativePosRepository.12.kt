package com.pritefen.pos.offline.store

class NativePosRepository(private val api: NativePosApi, private val commands: NativeCommandStore) {
    /**
     * Volatile so writes from dispatch are visible to other threads.
     */
    @Volatile private var session: NativeEmployeeSession? = null
    @Volatile private var online: Boolean = false

    // Sends a stored command to the server and confirms it locally. On failure it records the
    // HTTP status and code, marks the repository offline and drops the session on 401/402/403.
    private suspend fun dispatch(
        record: NativeCommandRecord,
        current: NativeEmployeeSession,
        memberCredentials: NativeMemberCredentials? = null,
    ): Map<String, Any?> {
        return try {
            val operation = record.operation()
            api.command(operation, current, memberCredentials).also {
                commands.confirm(record, it)
                online = true
            }
        } catch (error: Exception) {
            val status = (error as? NativeHttpFailure)?.status
            val remote = (error as? NativeHttpFailure)?.code
            commands.failure(record, status, remote)
            online = false
            // Non-HTTP errors give a null status, which is not in the set, so the session survives
            // network failures.
            if (status in setOf(401, 402, 403)) {
                session = null
            }
            // Rethrown after recording, so callers still see the original error.
            throw error
        }
    }

}
