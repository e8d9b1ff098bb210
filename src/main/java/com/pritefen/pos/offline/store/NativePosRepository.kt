package com.pritefen.pos.offline.store

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativePosRepository(
    private val database: NativeStoreDatabase,
    private val api: NativePosApi = NativePosApi(),
) {
    private val dao get() = database.store()
    private val gate = Mutex()
    private val commands = NativeCommandStore(database)
    @Volatile var bootstrap: Map<String, Any?>? = null
        private set
    var tableData: Map<String, Any?>? = null
        private set
    @Volatile private var catalogSource: Map<String, Any?>? = null
    @Volatile private var catalogValue: NativeBootstrap? = null
    @Volatile private var imageUrls: Set<String> = emptySet()
    private var catalogFetchedAt: Long = 0L
    @Volatile var session: NativeEmployeeSession? = null
        private set
    @Volatile var online = false
        private set

    // Re-parses the catalog and its image whitelist only when the bootstrap payload changed.
    val catalog: NativeBootstrap? get() {
        val current = bootstrap ?: return null
        // Identity check: any new bootstrap map triggers a re-parse, even if equal.
        if (catalogSource !== current) {
            val scope = session!!.scope
            catalogValue = NativeBootstrap.parse(current, scope)
            catalogSource = current
            imageUrls = catalogValue!!.dishes.mapNotNull { it.imageUrl }.toSet()
        }
        return catalogValue
    }
    val server: NativeServerConfig get() = api.server
    fun imageAllowed(scope: NativeScope, url: String): Boolean {
        val activeSession = session
        val activeCatalog = catalogValue
        // Refuses while the catalog is stale for the current bootstrap, so an old whitelist is
        // never used.
        if (activeSession?.scope != scope || activeCatalog?.scope != scope || bootstrap == null ||
            catalogSource !== bootstrap
        ) return false
        return url in imageUrls
    }

    suspend fun image(scope: NativeScope, url: String): ByteArray {
        if (!online || !imageAllowed(scope, url)) throw IllegalStateException("NATIVE_IMAGE_NOT_AUTHORIZED")
        val policy = NativeDishImagePolicy.resolve(server, scope, url)
            ?: throw IllegalStateException("NATIVE_IMAGE_REJECTED")
        val bytes = api.image(policy)
        // The download suspends, so the session or bootstrap may change meanwhile; the bytes are
        // returned only if the URL is still allowed for this scope.
        if (!imageAllowed(scope, url)) throw IllegalStateException("NATIVE_IMAGE_NOT_AUTHORIZED")
        return bytes
    }

    // Switching servers is refused while a session is open or commands are still pending.
    suspend fun configureConnection(config: NativeServerConfig) = gate.withLock {
        // An unchanged config returns before the blocking checks.
        if (config == server) return@withLock
        if (session != null || dao.anyPending() != null) error("NATIVE_SERVER_CHANGE_BLOCKED")
        api.configure(config)
        // Cached payloads belong to the previous server; online stays false until rechecked.
        bootstrap = null; tableData = null; online = false
    }

    suspend fun checkConnection(): String = gate.withLock { api.checkConnection() }

}
