package com.pritefen.pos.offline.store

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativePosRepository(
    private val database: NativeStoreDatabase,
    private val api: NativePosApi,
) {

    @Volatile private var online = false
    @Volatile private var session: NativeEmployeeSession? = null
    private val gate = Mutex()

    suspend fun discardDraft(key: String) {
        val active = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        database.withTransaction {
            // A draft cannot be discarded while this scope has a pending command; the delete and
            // the conflict resolution commit together or not at all.
            check(getDao().pending(active.scope.key) == null) { "NATIVE_PENDING_OPERATION" }
            getDao().deleteDraft(active.scope.key, key)
            getDao().resolveConflict(active.scope.key, key)
        }
    }

    // Prefers the pending operation of the signed-in scope, otherwise any pending operation.
    suspend fun pending(): NativeCommandRecord? = session?.let { getDao().pending(it.scope.key) } ?: getDao().anyPending()

    // Without an expected record nothing may be pending; otherwise the pending operation must be
    // exactly that delivery-locked member command.
    private suspend fun requireMemberPending(expected: NativeCommandRecord?) {
        // Checks every scope, not just the session's, so another scope's pending command also
        // fails this.
        val actual = getDao().anyPending()
        if (expected == null) {
            check(actual == null) { "NATIVE_PENDING_OPERATION" }
            return
        }
        check(
            actual != null && actual.operationId == expected.operationId && actual.scopeKey == expected.scopeKey &&
                actual.json == expected.json && actual.payloadSha256 == expected.payloadSha256 &&
                actual.operation().command == "member" && actual.operation().deliveryLocked,
        ) { "NATIVE_ORIGINAL_MEMBER_OPERATION_REQUIRED" }
    }

    suspend fun loadMemberRecovery(expected: NativeCommandRecord, locale: String): NativeOrder {
        gate.withLock {
            val active = verifiedSession()
            requireMemberPending(expected)
            check(online) { "Check failed." }
            val current = getCatalog()
            check(current?.allowed("memberPayment") == true && expected.scopeKey == active.scope.key) { "Check failed." }
            val member = expected.operation()
            // Its result is unused, but it runs before the order request, so any failure it raises
            // stops the fetch.
            NativeMemberCheckout.originalMemberCode(member)
            // The order id comes from the stored command JSON, not from the caller.
            return api.order(active.scope, nativeLong(nativeObject(NativeJson.parse(member.json)), "orderId"), locale)
        }
    }

}
