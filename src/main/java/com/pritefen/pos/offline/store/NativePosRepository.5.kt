package com.pritefen.pos.offline.store

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativePosRepository(
    private val database: NativeStoreDatabase,
    private val api: NativePosApi,
    private val gate: Mutex,
) {
    @Volatile private var session: NativeEmployeeSession? = null
    @Volatile private var online = false
    @Volatile private var bootstrap: Map<String, Any?>? = null

    /**
     * The gate is held across the network call, so loads run one at a time.
     */
    suspend fun loadOrder(id: Long, locale: String): NativeOrder = gate.withLock {
        val live = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        try {
            val order = api.order(live.scope, id, locale)
            // An order whose id differs from the one requested is never cached. The
            // IllegalArgumentException falls through to the catch block, which marks the
            // repository offline.
            require(order.id == id)
            getDao().saveOrder(
                SharedOrderCache(live.scope.key, id, order.revision, NativeJson.encode(order.raw)),
            )
            online = true
            order
        } catch (error: Exception) {
            (error as? NativeHttpFailure)?.takeIf { it.status == 401 || it.status == 402 }?.let {
                session = null
                bootstrap = null
                api.forgetSession()
            }
            // A 403 from the POS owner/permission checks still counts as reaching the server.
            online = error is NativeHttpFailure &&
                error.status == 403 &&
                error.code in setOf("NATIVE_POS_OWNER", "NATIVE_POS_PERMISSION")
            throw error
        }
    }

    suspend fun cachedOrder(id: Long): NativeOrder? {
        val live = session ?: return null
        val cached = getDao().order(live.scope.key, id) ?: return null
        return NativeOrder.parse(NativeJson.parse(cached.orderJson).nativeObject())
    }

    suspend fun drafts(): List<SharedDraft> =
        session?.let { getDao().drafts(it.scope.key) } ?: emptyList()

    suspend fun restoreDraft(tableId: Long): NativeDraft? {
        val live = session ?: return null
        return getDao().draft(live.scope.key, "table:$tableId")?.let(NativeDraft::restore)
    }
    suspend fun saveDraft(draft: NativeDraft) {
        val live = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        database.withTransaction {
            val dao = getDao()
            // A new draft is rejected while an operation is still pending for this scope. The
            // check and the save share one transaction.
            if (dao.pending(live.scope.key) != null) {
                throw IllegalStateException("NATIVE_PENDING_OPERATION")
            }

            dao.saveDraft(draft.persisted(live.scope))
        }
    }
}
