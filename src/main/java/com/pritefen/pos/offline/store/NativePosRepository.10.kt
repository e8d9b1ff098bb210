package com.pritefen.pos.offline.store

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativePosRepository(
    private val api: NativePosApi,
    private val gate: Mutex = Mutex(),
) {
    @Volatile
    private var session: NativeEmployeeSession? = null

    @Volatile
    private var bootstrap: Map<String, Any>? = null

    @Volatile
    private var online: Boolean = false

    /**
     * True while any command is pending or any draft is dirty.
     */
    suspend fun updateBlocked(): Boolean {
        gate.withLock {
            if (getDao().anyPending() != null) return true
            return getDao().allDraftsForUpdateCheck().any { NativeDraft.restore(it).dirty }
        }
    }
    suspend fun lastCommand(key: String): NativeCommandRecord? = session?.let { getDao().lastCommand(it.scope.key, key) }
    suspend fun history(locale: String): List<NativeOrder> = gate.withLock {
        check(online) { "NATIVE_CONNECTION_REQUIRED" }
        val current = verifiedSession()
        val bootstrap = api.bootstrap(current.scope, locale)
        val parsed = NativeBootstrap.parse(bootstrap, current.scope)
        // Stored only after parsing succeeds and before the permission check, so a denied request
        // still refreshes the cached bootstrap.
        this.bootstrap = bootstrap
        if (!parsed.allowed("viewClosedOrders")) throw NativeHttpFailure(403, "NATIVE_CLOSED_ORDERS_DENIED")
        buildList {
            getDao().recentOrders(current.scope.key).forEach { cached ->
                val order = NativeOrder.parse(NativeJson.parse(cached.orderJson).nativeObject())
                // Only closed orders are refetched from the server; open cached orders never
                // appear here.
                if (order.status in setOf("completed", "voided")) {
                    // Orders the server refuses or no longer knows are left out of the history.
                    try { add(api.order(current.scope, order.id, locale)) } catch (error: NativeHttpFailure) {
                        // Any other failure aborts the whole history.
                        if (error.status !in setOf(403, 404)) throw error
                    }
                }
            }
        }
    }
}
