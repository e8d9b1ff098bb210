package com.pritefen.pos.offline.store

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativePosRepository internal constructor(
    private val database: NativeStoreDatabase,
    private val api: NativePosApi,
) {
    @Volatile private var catalogValue: NativeBootstrap? = null
    @Volatile private var catalogSource: Map<String, Any?>? = null
    private var catalogFetchedAt: Long = 0
    @Volatile private var bootstrap: Map<String, Any?>? = null
    private var tableData: Map<String, Any?>? = null
    @Volatile private var session: NativeEmployeeSession? = null
    @Volatile private var online = false
    @Volatile private var imageUrls: Set<String> = emptySet()

    private suspend fun verifiedSession(): NativeEmployeeSession {
        val current = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        val next = try {
            api.session()
        } catch (error: NativeHttpFailure) {
            online = false
            // An auth rejection drops the session. Other failures keep it and only mark offline.
            if (error.status in setOf(401, 402, 403)) {
                session = null
                api.forgetSession()
            }
            throw error
        } catch (error: Exception) {
            online = false
            throw error
        }
        // A session for a different scope is treated as a logout, not a refresh.
        if (next.scope == current.scope) {
            session = next
            return next
        }
        session = null
        online = false
        api.forgetSession()
        throw NativeHttpFailure(401, "NATIVE_EMPLOYEE_CHANGED")
    }

    private suspend fun refreshLocked(lang: String, force: Boolean = true) {
        // Cleared first so any failure below leaves the repository marked offline. It is set back
        // to true only at the end.
        online = false
        val active = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        // The catalog is re-fetched when forced, missing, or older than 30 seconds.
        val shouldFetchCatalog = force || bootstrap == null ||
            System.currentTimeMillis() - catalogFetchedAt >= 30_000L
        val rawCatalog = if (shouldFetchCatalog) api.bootstrap(active.scope, lang) else checkNotNull(bootstrap)
        val rawTables = api.tables(active.scope, lang)
        val catalog = withContext(Dispatchers.Default) { nativeParseCatalog(rawCatalog, active) }
        NativeTables.parse(rawTables, active.scope)
        // Both parses run before this, so a parse failure throws before either cache row is
        // written.
        database.withTransaction {
            // The CSRF token is not written to the local cache.
            dao.saveBootstrap(
                StaffScopeCache(
                    active.scope.key,
                    NativeJson.encode(rawCatalog - "csrfToken"),
                    System.currentTimeMillis(),
                ),
            )
            dao.saveTables(
                NativeTableCache(
                    active.scope.key,
                    NativeJson.encode(rawTables),
                    System.currentTimeMillis(),
                ),
            )
        }
        // Memory is updated only after the transaction commits, keeping it in step with the stored
        // cache.
        bootstrap = rawCatalog
        catalogValue = catalog
        imageUrls = catalog.dishes.mapNotNull { it.imageUrl }.toSet()
        catalogSource = rawCatalog
        tableData = rawTables
        online = true
        // Stamped only on a real fetch, so reusing the held catalog does not extend the 30-second
        // window.
        if (shouldFetchCatalog) catalogFetchedAt = System.currentTimeMillis()
    }

}
