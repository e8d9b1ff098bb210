/*
 * Keeps the POS client's signed-in employee session, the raw catalog and table payloads, a parsed
 * catalog with its image URL whitelist, and an online flag. Most network operations run under one
 * Mutex so that login, refresh, member payment and command sending never interleave. Before
 * sensitive calls the session is re-checked with the server, and it is dropped on 401/402/403 or
 * when the server reports a different scope. Commands are stored through NativeCommandStore before
 * they are sent, then confirmed or marked failed. A stored pending command blocks server changes,
 * draft edits and a login into another scope.
 */
package com.pritefen.pos.offline.store

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class NativePosRepository(
    private val database: NativeStoreDatabase,
    private val api: NativePosApi = NativePosApi(),
) {
    /**
     * A getter, so every use calls database.store() again.
     */
    private val dao get() = database.store()
    /**
     * Mutex is not reentrant, so locked methods call refreshLocked, verifiedSession and dispatch
     * directly; calling refresh() from inside a locked block would suspend forever.
     */
    private val gate = Mutex()
    private val commands = NativeCommandStore(database)
    /**
     * Raw catalog payload of the last refresh; null means nothing is loaded, and it is cleared by
     * login, logout, server change and some session failures.
     */
    @Volatile var bootstrap: Map<String, Any?>? = null
        private set
    var tableData: Map<String, Any?>? = null
        private set
    /**
     * Identity of the payload that catalogValue and imageUrls were built from, compared by
     * reference.
     */
    @Volatile private var catalogSource: Map<String, Any?>? = null
    @Volatile private var catalogValue: NativeBootstrap? = null
    @Volatile private var imageUrls: Set<String> = emptySet()
    /**
     * Epoch millis of the last real catalog fetch; 0 makes the 30 second check in refreshLocked
     * always fetch.
     */
    private var catalogFetchedAt: Long = 0L
    @Volatile var session: NativeEmployeeSession? = null
        private set
    /**
     * Set true only after a successful refresh, order load or dispatch, and false on most
     * failures.
     */
    @Volatile var online = false
        private set

    // Re-parses the catalog and its image whitelist only when the bootstrap payload changed.
    val catalog: NativeBootstrap? get() {
        val current = bootstrap ?: return null
        // Comparison is by reference, so a new map with equal content still causes a re-parse.
        if (catalogSource !== current) {
            catalogValue = NativeBootstrap.parse(current, session!!.scope)
            catalogSource = current
            imageUrls = catalogValue!!.dishes.mapNotNull { it.imageUrl }.toSet()
        }
        return catalogValue
    }
    val server: NativeServerConfig get() = api.server
    fun imageAllowed(scope: NativeScope, url: String): Boolean {
        val activeSession = session
        val activeCatalog = catalogValue
        // Session scope, parsed catalog scope and requested scope must all match, and the
        // whitelist must be built from the current bootstrap; after history() swaps the bootstrap
        // map, images are refused until the catalog getter re-parses.
        if (activeSession?.scope != scope || activeCatalog?.scope != scope || bootstrap == null ||
            catalogSource !== bootstrap
        ) return false
        return url in imageUrls
    }

    suspend fun image(scope: NativeScope, url: String): ByteArray {
        // image does not take the gate, so the session can change while downloading; the check
        // runs again before the bytes are returned.
        if (!online || !imageAllowed(scope, url)) throw IllegalStateException("NATIVE_IMAGE_NOT_AUTHORIZED")
        val policy = NativeDishImagePolicy.resolve(server, scope, url)
            ?: throw IllegalStateException("NATIVE_IMAGE_REJECTED")
        val bytes = api.image(policy)
        if (!imageAllowed(scope, url)) throw IllegalStateException("NATIVE_IMAGE_NOT_AUTHORIZED")
        return bytes
    }

    // Switching servers is refused while a session is open or commands are still pending.
    suspend fun configureConnection(config: NativeServerConfig) = gate.withLock {
        // Same config is a no-op and keeps all state.
        if (config == server) return@withLock
        // Pending commands from any scope block the change, not only the current one.
        if (session != null || dao.anyPending() != null) error("NATIVE_SERVER_CHANGE_BLOCKED")
        api.configure(config)
        // Cached payloads belong to the previous server and are dropped.
        bootstrap = null; tableData = null; online = false
    }

    suspend fun checkConnection(): String = gate.withLock { api.checkConnection() }

    suspend fun login(store: String, employee: String, password: String, locale: String) = gate.withLock {
        // Lengths are checked on the untrimmed values.
        require(store.length in 1..40)
        require(employee.length in 1..40)
        require(password.length in 1..200)
        // State is cleared first so a failed login leaves the repository signed out and offline.
        session = null
        bootstrap = null
        tableData = null
        online = false
        api.forgetSession()
        val normalizedStore = store.trim()
        val normalizedEmployee = employee.trim()
        val nextSession = api.login(normalizedStore, normalizedEmployee, password)
        // Reject a different employee while any pending record exists.
        val pending = dao.anyPending()
        // A pending record from the same scope is allowed, so its owner can log back in and retry.
        if (pending != null && pending.scopeKey != nextSession.scope.key) {
            api.forgetSession()
            throw NativeHttpFailure(403, "NATIVE_ORIGINAL_EMPLOYEE_REQUIRED")
        }
        session = nextSession
        // When a password change is required, no catalog is loaded and online stays false until
        // changeInitialPassword succeeds.
        if (!nextSession.initialPasswordChangeRequired) {
            try {
                refreshLocked(locale)
            } catch (error: Exception) {
                online = false
                session = null
                bootstrap = null
                tableData = null
                api.forgetSession()
                throw error
            }
        }
    }

    /*
     * Password change, logout and refresh operations, which serialise their work
     * through the gate.
     */
    suspend fun changeInitialPassword(
        current: String,
        replacement: String,
        confirmation: String,
        locale: String,
    ) = gate.withLock {
        require(replacement == confirmation) { "NATIVE_PASSWORD_CONFIRM" }
        // Example: "abc" passes, "ab" or " abc" fails; the limit is 3 to 12 characters with no
        // surrounding spaces.
        require(replacement.length in 3..12 && replacement.trim() == replacement && current.isNotEmpty()) { "NATIVE_PASSWORD_FORMAT" }
        // verifiedSession may already have cleared the session on 401/402/403.
        val verified = verifiedSession()
        check(verified.initialPasswordChangeRequired)
        try {
            val changed = api.changePassword(verified, current, replacement)
            // A failure here throws IllegalArgumentException, which is not a 422 and so signs out
            // below.
            require(changed.scope == verified.scope && !changed.initialPasswordChangeRequired)
            session = changed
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
        val current = session
        // Local state is cleared before the server call, so the user is signed out locally even if
        // api.logout throws; the error still propagates.
        online = false
        session = null
        bootstrap = null
        tableData = null
        try {
            if (current != null) api.logout(current.csrf)
        } finally {
            api.forgetSession()
        }
    }
    suspend fun refresh(locale: String, menu: Boolean = true) = gate.withLock {
        // menu is passed as force, so menu=false may reuse a catalog younger than 30 seconds.
        refreshLocked(locale, menu)
    }

    /**
     * Asks the server for its current session; the same scope replaces the local session, and a
     * different scope signs out with 401 NATIVE_EMPLOYEE_CHANGED.
     */
    private suspend fun verifiedSession(): NativeEmployeeSession {
        val current = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        val next = try {
            api.session()
        } catch (error: NativeHttpFailure) {
            online = false
            // Other HTTP statuses and non-HTTP errors keep the session but mark the repository
            // offline.
            if (error.status in setOf(401, 402, 403)) {
                session = null
                api.forgetSession()
            }
            throw error
        } catch (error: Exception) {
            online = false
            throw error
        }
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
        // Cleared first so a failure at any later step leaves online false.
        online = false
        val active = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        // The catalog is re-fetched when forced, missing, or older than 30 seconds.
        val shouldFetchCatalog = force || bootstrap == null ||
            System.currentTimeMillis() - catalogFetchedAt >= 30_000L
        val rawCatalog = if (shouldFetchCatalog) api.bootstrap(active.scope, lang) else checkNotNull(bootstrap)
        // Tables are fetched on every refresh.
        val rawTables = api.tables(active.scope, lang)
        // Parsing runs before any cache write, so a payload that fails to parse leaves the caches
        // and in-memory state unchanged.
        val catalog = withContext(Dispatchers.Default) { parseBootstrapLocked(rawCatalog, active) }
        NativeTables.parse(rawTables, active.scope)
        // Both caches are written in one Room transaction; the in-memory fields are set only after
        // it commits.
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
        bootstrap = rawCatalog
        catalogValue = catalog
        imageUrls = catalog.dishes.mapNotNull { it.imageUrl }.toSet()
        // Setting catalogSource to the same map keeps the catalog getter from parsing it again.
        catalogSource = rawCatalog
        tableData = rawTables
        online = true
        // Only a real fetch resets the timer, so a reused catalog keeps ageing.
        if (shouldFetchCatalog) catalogFetchedAt = System.currentTimeMillis()
    }

    suspend fun loadOrder(id: Long, locale: String): NativeOrder = gate.withLock {
        val live = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        try {
            val order = api.order(live.scope, id, locale)
            // A response for another order id is rejected before it is cached.
            require(order.id == id)
            dao.saveOrder(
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

    /**
     * Reads only the local cache, without the gate; null when signed out or not cached.
     */
    suspend fun cachedOrder(id: Long): NativeOrder? {
        val live = session ?: return null
        val cached = dao.order(live.scope.key, id) ?: return null
        return NativeOrder.parse(NativeJson.parse(cached.orderJson).nativeObject())
    }

    suspend fun drafts(): List<SharedDraft> =
        session?.let { dao.drafts(it.scope.key) } ?: emptyList()

    suspend fun restoreDraft(tableId: Long): NativeDraft? {
        val live = session ?: return null
        // Table drafts use the key "table:<id>", the same form memberCheckout stores as a
        // command's draft key.
        return dao.draft(live.scope.key, "table:$tableId")?.let(NativeDraft::restore)
    }
    suspend fun saveDraft(draft: NativeDraft) {
        val live = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        // Checking for a pending command and saving inside one transaction keeps a draft from
        // being written beside a pending command of that scope.
        database.withTransaction {
            if (dao.pending(live.scope.key) != null) {
                throw IllegalStateException("NATIVE_PENDING_OPERATION")
            }

            dao.saveDraft(draft.persisted(live.scope))
        }
    }

    suspend fun discardDraft(key: String) {
        val active = session ?: throw NativeHttpFailure(401, "NATIVE_LOGIN_REQUIRED")
        database.withTransaction {
            // Both the draft and any conflict stored under the same key are removed together.
            check(dao.pending(active.scope.key) == null) { "NATIVE_PENDING_OPERATION" }
            dao.deleteDraft(active.scope.key, key)
            dao.resolveConflict(active.scope.key, key)
        }
    }

    // Prefers the pending operation of the signed-in scope, otherwise any pending operation.
    suspend fun pending(): NativeCommandRecord? = session?.let { dao.pending(it.scope.key) } ?: dao.anyPending()

    // Without an expected record nothing may be pending; otherwise the pending operation must be
    // exactly that delivery-locked member command.
    private suspend fun requireMemberPending(expected: NativeCommandRecord?) {
        // Looks across all scopes, so a pending command of another employee also fails the check.
        val actual = dao.anyPending()
        if (expected == null) {
            check(actual == null) { "NATIVE_PENDING_OPERATION" }
            return
        }
        // Every stored field, including the payload hash, must match, so an altered record is
        // refused.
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
            // online comes from an earlier refresh; verifiedSession never sets it true.
            check(online) { "Check failed." }
            val current = catalog
            check(current?.allowed("memberPayment") == true && expected.scopeKey == active.scope.key) { "Check failed." }
            val member = expected.operation()
            NativeMemberCheckout.originalMemberCode(member)
            // The order id is read from the stored operation's JSON and the order is fetched
            // fresh, not cached.
            return api.order(active.scope, nativeLong(nativeObject(NativeJson.parse(member.json)), "orderId"), locale)
        }
    }

    // Looks up a member by code, only while online with member payment allowed by the catalog.
    suspend fun lookupMember(code: String, expected: NativeCommandRecord?): NativeMember = gate.withLock {
        // Here online and permission are checked before the session is verified, unlike in
        // memberChallenge.
        check(online && catalog?.allowed("memberPayment") == true) { "NATIVE_MEMBER_NOT_ALLOWED" }
        val scope = verifiedSession().scope
        requireMemberPending(expected)
        // During recovery the code must equal the original member code, so the recovered payment
        // cannot move to another member.
        check(
            expected == null ||
                expected.scopeKey == scope.key &&
                    code == NativeMemberCheckout.originalMemberCode(expected.operation()),
        )
        api.member(scope, code)
    }

    // Requests a member challenge for a checkout that belongs to the current session's scope.
    suspend fun memberChallenge(checkout: NativeMemberCheckout, expected: NativeCommandRecord? = null): NativeMemberChallenge =
        gate.withLock {
            val current = verifiedSession()
            requireMemberPending(expected)
            // With an expected record, the checkout must match the stored original operation.
            expected?.let { checkout.requireOriginal(it.operation()) }
            check(
                online &&
                    catalog?.allowed("memberPayment") == true &&
                    current.scope == checkout.scope,
            ) { "NATIVE_MEMBER_NOT_ALLOWED" }
            api.memberChallenge(checkout, current.csrf)
        }
    suspend fun memberPhoto(
        checkout: NativeMemberCheckout,
        challenge: NativeMemberChallenge,
    ): ByteArray {
      gate.withLock {
        // Only a live photo challenge for the checkout's scope is accepted
        // before the image is requested.
        val verified = verifiedSession()
        if (!online || verified.scope != checkout.scope ||
          challenge.mode != 1 || !challenge.live()) {
          throw IllegalStateException("Check failed.")
        }
        // A challenge without a photo id fails before any request is made.
        val photoId = challenge.photoId ?: error(
          "NATIVE_MEMBER_PHOTO_UNAVAILABLE"
        )
        val value = api.memberPhoto(verified.scope, photoId)
        // The session may have changed while the photo was loading.
        val allowed = session?.scope == verified.scope && online && challenge.live()
        if (allowed) return value
        throw IllegalStateException("NATIVE_MEMBER_NOT_ALLOWED")
      }
    }
    /** Confirms or polls the member challenge, records its status and returns whether it is verified. */
    suspend fun verifyMember(
        checkout: NativeMemberCheckout,
        challenge: NativeMemberChallenge,
        expected: NativeCommandRecord? = null,
    ): Boolean {
      return gate.withLock {
        val verified = verifiedSession()
        requireMemberPending(expected)
        if (expected != null) checkout.requireOriginal(expected.operation())
        val allowed = online && verified.scope == checkout.scope && challenge.live()
        if (!allowed) {
          error("NATIVE_MEMBER_NOT_ALLOWED")
        }
        val status =
          if (challenge.mode == 1) api.memberConfirm(verified.scope, challenge, verified.csrf)
          else api.memberPoll(verified.scope, challenge)
        // The status is recorded on the challenge whatever it is; only "verified" yields true.
        challenge.status(status)
      status == "verified"
      }
    }

    // Member checkout: verifies the employee session, checks the pending member command,
    // loads the order and dispatches the checkout. Credentials and challenge are always cleared.
    suspend fun memberCheckout(
        checkout: NativeMemberCheckout,
        challenge: NativeMemberChallenge,
        pin: String?,
        expected: NativeCommandRecord?,
    ): Map<String, Any?> {
        // Credentials are built before waiting for the lock so the finally block can clear them
        // even when waiting is cancelled or any step fails.
        val memberCredentials = challenge.credentials(pin)
        try {
            return gate.withLock {
                val current = verifiedSession()
                requireMemberPending(expected)
                if (!challenge.live()) error("NATIVE_MEMBER_CHALLENGE_EXPIRED")
                val scope = current.scope
                // This order load always uses the fixed locale and is not cached.
                val order = api.order(scope, checkout.orderId, "zh-CN")
                // Checks the fresh order together with the online flag and the memberPayment
                // permission.
                checkout.requireCurrent(scope, order, online, catalog?.allowed("memberPayment") == true)
                val record =
                    if (expected != null) {
                        checkout.requireOriginal(expected.operation())
                        expected
                    } else {
                        val operation =
                            NativeOperation.prepare(
                                current.scope,
                                "member",
                                mapOf(
                                    "orderId" to checkout.orderId,
                                    "tableId" to checkout.tableId,
                                    "expectedRevision" to checkout.revision,
                                    "payload" to checkout.payload(),
                                ),
                            )
                        NativeCommandRecord(
                            operation.operationId,
                            operation.scopeKey,
                            operation.command,
                            operation.json,
                            operation.payloadSha256,
                            operation.state,
                            "table:${checkout.tableId}",
                            System.currentTimeMillis(),
                        ).also { commands.prepare(it) }
                    }
                dispatch(record, current, memberCredentials)
            }
        } finally {
            memberCredentials.clear()
            challenge.clear()
        }
    }

    /**
     * Blocked when any scope has a pending command or any stored draft is dirty.
     */
    suspend fun updateBlocked(): Boolean {
        gate.withLock {
            if (dao.anyPending() != null) return true
            return dao.allDraftsForUpdateCheck().any { NativeDraft.restore(it).dirty }
        }
    }
    /**
     * No gate; null when signed out.
     */
    suspend fun lastCommand(key: String): NativeCommandRecord? = session?.let { dao.lastCommand(it.scope.key, key) }
    suspend fun history(locale: String): List<NativeOrder> = gate.withLock {
        check(online) { "NATIVE_CONNECTION_REQUIRED" }
        val current = verifiedSession()
        // The catalog is fetched again and replaces bootstrap even when permission is then denied,
        // but catalogSource is not updated, so the next catalog access re-parses.
        val bootstrap = api.bootstrap(current.scope, locale)
        val parsed = NativeBootstrap.parse(bootstrap, current.scope)
        this.bootstrap = bootstrap
        if (!parsed.allowed("viewClosedOrders")) throw NativeHttpFailure(403, "NATIVE_CLOSED_ORDERS_DENIED")
        buildList {
            // Only cached orders whose cached status is completed or voided are listed, each
            // fetched fresh from the server.
            dao.recentOrders(current.scope.key).forEach { cached ->
                val order = NativeOrder.parse(NativeJson.parse(cached.orderJson).nativeObject())
                if (order.status in setOf("completed", "voided")) {
                    // Orders the server refuses or no longer knows are left out of the history.
                    try { add(api.order(current.scope, order.id, locale)) } catch (error: NativeHttpFailure) {
                        // 403 and 404 skip that order; any other HTTP failure aborts the whole
                        // history.
                        if (error.status !in setOf(403, 404)) throw error
                    }
                }
            }
        }
    }

  // command locks the gate, verifies the employee session, records a pending operation and dispatches it;
  // retry dispatches the operation that is still pending for the session's scope.
  suspend fun command(action: String, orderId: Long?, tableId: Long?, revision: String?, payload: Map<String, Any?>, draftKey: String): Map<String, Any?> = gate.withLock {
    // Requires an earlier successful refresh or dispatch; verifiedSession alone does not set
    // online.
    check(online) { "NATIVE_CONNECTION_REQUIRED" }
    val currentSession = verifiedSession()
    val prepared = NativeOperation.prepare(
      currentSession.scope,
      action,
      mapOf("orderId" to orderId, "tableId" to tableId, "expectedRevision" to revision, "payload" to payload)
    )
    // The draft key is stored with the record so lastCommand can find it by that key.
    val command = NativeCommandRecord(
      prepared.operationId,
      prepared.scopeKey,
      prepared.command,
      prepared.json,
      prepared.payloadSha256,
      prepared.state,
      draftKey,
      System.currentTimeMillis()
    )
    // Stored before the network call so the operation survives a failed send.
    commands.prepare(command)
    dispatch(command, currentSession)
  }

  suspend fun retry(): Map<String, Any?> = gate.withLock {
    val currentSession = verifiedSession()
    // Only the current scope's pending command is retried; one from another scope gives
    // NATIVE_NO_PENDING_OPERATION.
    val pending = dao.pending(currentSession.scope.key) ?: error("NATIVE_NO_PENDING_OPERATION")
    dispatch(pending, currentSession)
  }

    // Sends a stored command to the server and confirms it locally. On failure it records the
    // HTTP status and code, marks the repository offline and drops the session on 401/402/403.
    private suspend fun dispatch(
        record: NativeCommandRecord,
        current: NativeEmployeeSession,
        memberCredentials: NativeMemberCredentials? = null,
    ): Map<String, Any?> {
        return try {
            api.command(record.operation(), current, memberCredentials).also {
                // The result is confirmed locally before online is set true.
                commands.confirm(record, it)
                online = true
            }
        } catch (error: Exception) {
            val status = (error as? NativeHttpFailure)?.status
            val remote = (error as? NativeHttpFailure)?.code
            // Non-HTTP errors are recorded with null status and code.
            commands.failure(record, status, remote)
            online = false
            // Only the session is cleared here; bootstrap and table data stay in memory.
            if (status in setOf(401, 402, 403)) {
                session = null
            }
            throw error
        }
    }
}
