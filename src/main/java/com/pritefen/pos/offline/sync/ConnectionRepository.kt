/*
 * Pairs this device with a store, pulls the store's bootstrap (menu) data into the local Room
 * ledger and pushes unacknowledged ledger events to the sync server. One mutex serializes pair,
 * pull and push so they never interleave, while requireCash reads state without taking it. The
 * stored binding's state is the shared control. Pull requires it to be ACTIVE, push skips
 * otherwise, and failures move it to AUTH_REQUIRED, REVIEW or REVOKED. The device token is kept in
 * the credential vault under a deviceId:storeUuid scope.
 */
package com.pritefen.pos.offline.sync

import android.content.Context
import androidx.room.withTransaction
import com.pritefen.pos.offline.data.DeviceBinding
import com.pritefen.pos.offline.data.MenuCache
import com.pritefen.pos.offline.data.OfflineDatabase
import com.pritefen.pos.offline.data.OfflineLedger
import com.pritefen.pos.offline.data.OfflineSession
import com.pritefen.pos.offline.security.DeviceCredentialVault
import com.pritefen.pos.offline.store.NativeJson as CanonicalJson
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConnectionRepository(
    context: Context,
    val database: OfflineDatabase,
    private val http: ConnectionHttp = ConnectionHttp(),
) {
    /**
     * Holds the last pair code's hash and its request id, so a repeated attempt with the same code
     * sends the same pairRequestId.
     */
    private val prefs = context.applicationContext.getSharedPreferences("preview-pair-request", Context.MODE_PRIVATE)
    private val vault = DeviceCredentialVault(context)
    private val mutex = Mutex()

    suspend fun cached(): Bootstrap? =
        database.ledger().menu()?.bootstrapJson?.let(ConnectionContract::bootstrap)

    suspend fun pair(code: String): Bootstrap = mutex.withLock {
        // Only exactly 32 lowercase hex characters pass, so an uppercase code is rejected.
        require(code.matches(Regex("[0-9a-f]{32}"))) { "PAIR_CODE_INVALID" }
        val dao = database.ledger()
        // Initializes the ledger before the device row is read on the next line.
        OfflineLedger(database, OfflineSession(true)).initialize()
        val device = dao.device()!!
        val existing = dao.binding()
        check(existing?.state != "REVOKED") { "DEVICE_REVOKED" }
        // Pairing is refused while the binding is under review or the oldest unacknowledged event
        // is BLOCKED.
        check(existing?.state != "REVIEW" &&
            dao.unacknowledged(1).firstOrNull()?.state != "BLOCKED") { "SYNC_REVIEW_REQUIRED" }
        val hash = CanonicalJson.sha256(code)
        // Reuse the stored request id when the same pair code is submitted again.
        var requestId = if (prefs.getString("code-hash", null) == hash) prefs.getString("request-id", null) else null
        if (requestId == null) {
            requestId = UUID.randomUUID().toString()
            // commit() writes synchronously, and the check fails if it did not persist, so a
            // request id that was never recorded is never sent.
            check(prefs.edit().putString("code-hash", hash).putString("request-id", requestId).commit())
        }
        val body = CanonicalJson.encode(mapOf(
            "pairCode" to code,
            "deviceId" to device.instanceId,
            "pairRequestId" to requestId,
            "platform" to "android",
            "nativeVersion" to "0.1.0-native-preview.20",
        ))
        val paired = try {
            ConnectionContract.pair(http.request("/sync/v1/pair", null, body))
        } catch (error: ConnectionFailure) {
            // markFailure only changes an existing binding's state, so a first pairing just
            // rethrows.
            if (existing != null) markFailure(error)
            throw error
        }
        check(paired.identity.deviceId == device.instanceId) { "PAIR_DEVICE_MISMATCH" }
        existing?.let { current ->
            check(paired.identity.storeUuid == current.storeUuid && paired.identity.deviceId == current.deviceId) {
                "DEVICE_SCOPE_CONFLICT"
            }
        }
        // The server may not expect a higher sequence than the device holds. For example, a server
        // expecting 5 against a local nextSequence of 3 fails.
        check(paired.expectedNextSequence <= device.nextSequence) { "SEQUENCE_REVIEW_REQUIRED" }
        if (existing == null) {
            // A first binding needs an untouched ledger: nextSequence 1 and no unacknowledged
            // events.
            check(device.nextSequence == 1L && dao.unacknowledged(1).isEmpty()) { "UNBOUND_LEDGER_NOT_EMPTY" }
        }
        val binding = DeviceBinding(
            deviceId = paired.identity.deviceId,
            storeUuid = paired.identity.storeUuid,
            expiresAtMillis = paired.expiresAt,
        )
        // The binding is stored as AUTH_REQUIRED before the token is saved, so a failing
        // saveCredential leaves it in a state that pull and push do not use.
        dao.saveBinding(binding.copy(state = "AUTH_REQUIRED"))
        vault.saveCredential(paired.token, scope(binding))
        // loadAndApply's transaction then requires the stored state to be ACTIVE, or pairing ends
        // in REVIEW.
        dao.saveBinding(binding)
        loadAndApply(binding, "/sync/v1/bootstrap")
    }

    suspend fun pull(): Bootstrap = mutex.withLock {
        val binding = database.ledger().binding() ?: error("DEVICE_NOT_PAIRED")
        // On failure the message is the binding state itself, such as REVIEW.
        check(binding.state == "ACTIVE") { binding.state }
        loadAndApply(binding, "/sync/v1/pull")
    }

    private suspend fun loadAndApply(binding: DeviceBinding, endpoint: String): Bootstrap {
        return try {
            val token = vault.readCredential(scope(binding)) ?: throw ConnectionFailure("DEVICE_UNAUTHORIZED")
            val raw = http.request(endpoint, token)
            val bootstrap = ConnectionContract.bootstrap(raw)
            // The bootstrap must describe exactly the bound device and store.
            check(bootstrap.identity == RegisteredDevice(binding.deviceId, binding.storeUuid)) { "BOOTSTRAP_SCOPE_MISMATCH" }
            database.withTransaction {
                val dao = database.ledger()
                val current = dao.binding()
                // Re-reads the binding inside the transaction. A mismatch throws
                // IllegalStateException, which rolls back the writes and leads to REVIEW below.
                check(current?.storeUuid == binding.storeUuid && dao.binding()?.state == "ACTIVE")
                check(bootstrap.expectedNextSequence <= dao.device()!!.nextSequence) { "SEQUENCE_REVIEW_REQUIRED" }
                val draft = dao.currentDraft()
                val hasWork = draft != null && dao.lines(draft.orderId).isNotEmpty()
                // The menu cache is kept while the current draft has lines, so an order in
                // progress is not repriced, but the expiry below is still refreshed.
                if (!hasWork) {
                    dao.saveMenu(
                        MenuCache(
                            revision = bootstrap.revision,
                            bootstrapJson = raw,
                            savedAtMillis = System.currentTimeMillis(),
                        )
                    )
                }
                dao.saveBinding(binding.copy(expiresAtMillis = bootstrap.expiresAt))
            }
            bootstrap
        } catch (error: ConnectionFailure) {
            markFailure(error)
            throw error
        } catch (error: IllegalArgumentException) {
            database.ledger().bindingState("REVIEW")
            throw error
        } catch (error: IllegalStateException) {
            database.ledger().bindingState("REVIEW")
            throw error
        }
    }

    /**
     * A cash sale needs an ACTIVE, unexpired binding, a cached menu and a stored credential. This
     * check does not take the mutex.
     */
    suspend fun requireCash() {
        val binding = database.ledger().binding() ?: error("DEVICE_NOT_PAIRED")
        check(binding.state == "ACTIVE" && binding.expiresAtMillis > System.currentTimeMillis()) {
            "DEVICE_REAUTHORIZE_REQUIRED"
        }
        check(database.ledger().menu() != null) { "DEVICE_REAUTHORIZE_REQUIRED" }
        vault.readCredential(scope(binding)) ?: error("DEVICE_REAUTHORIZE_REQUIRED")
    }

    suspend fun pushOnce(): Boolean = mutex.withLock {
        val dao = database.ledger()
        // true is also returned when nothing can be pushed, such as unbound, not ACTIVE or a
        // blocked head event. It therefore does not by itself mean everything was acknowledged.
        val binding = dao.binding() ?: return@withLock true
        if (binding.state != "ACTIVE") return@withLock true
        val events = dao.unacknowledged(25)
        if (events.isEmpty()) return@withLock true
        if (events.first().state != "PENDING") return@withLock true
        val batch = try {
            // An unbuildable or empty batch blocks the first event and puts the binding under
            // review.
            ConnectionContract.batch(events).also { check(it.isNotEmpty()) }
        } catch (error: IllegalStateException) {
            dao.block(events.first().eventId, "EVENT_REVIEW_REQUIRED")
            dao.bindingState("REVIEW")
            throw error
        }
        try {
            val token = vault.readCredential(scope(binding)) ?: throw ConnectionFailure("DEVICE_UNAUTHORIZED")
            val ack = ConnectionContract.ack(http.request("/sync/v1/push", token, ConnectionContract.body(batch)))
            SyncAcknowledgements(database).apply(RegisteredDevice(binding.deviceId, binding.storeUuid), batch, ack)
            // After applying the acknowledgement, this is true only when no unacknowledged events
            // remain.
            dao.unacknowledged(1).isEmpty()
        } catch (error: ConnectionFailure) {
            markFailure(error)
            // Retryable and auth failures leave events pending for a later push. Any other code,
            // for example a non-retryable rejection, blocks the batch's first event.
            if (!(error.retryable || error.code in setOf("DEVICE_UNAUTHORIZED", "DEVICE_EXPIRED", "DEVICE_REVOKED"))) {
                dao.block(batch.first().eventId, error.code)
                dao.bindingState("REVIEW")
            }
            throw error
        } catch (error: IllegalArgumentException) {
            dao.block(batch.first().eventId, "SYNC_REVIEW_REQUIRED")
            dao.bindingState("REVIEW")
            throw error
        } catch (error: IllegalStateException) {
            dao.block(batch.first().eventId, "SYNC_REVIEW_REQUIRED")
            dao.bindingState("REVIEW")
            throw error
        }
    }

    private suspend fun markFailure(error: ConnectionFailure) {
        // Other failure codes leave the binding state unchanged.
        when (error.code) {
            "DEVICE_UNAUTHORIZED", "DEVICE_EXPIRED" -> database.ledger().bindingState("AUTH_REQUIRED")
            "DEVICE_REVOKED" -> { database.ledger().bindingState("REVOKED"); vault.forgetCredential() }
        }
    }

    /**
     * The vault key ties a token to one device and store pair.
     */
    private fun scope(binding: DeviceBinding): String = "${binding.deviceId}:${binding.storeUuid}"
}
