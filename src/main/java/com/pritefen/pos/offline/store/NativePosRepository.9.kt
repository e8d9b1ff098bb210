package com.pritefen.pos.offline.store

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativePosRepository(
    private val appContext: Context,
    private val employeeSecrets: NativeEmployeeSecretStore,
    private val memberSecrets: NativeMemberSecretStore,
) {
    /**
     * The API reads this through a lambda on each call, so later changes reach it without
     * rebuilding the API.
     */
    @Volatile private var online = true
    @Volatile private var session: NativeEmployeeSession? = null
    private val gate = Mutex()
    private val api = NativePosApi({ online }, appContext)
    private val commands = NativeCommandStore(appContext)

    // Member checkout: verifies the employee session, checks the pending member command,
    // loads the order and dispatches the checkout. Credentials and challenge are always cleared.
    suspend fun memberCheckout(
        checkout: NativeMemberCheckout,
        challenge: NativeMemberChallenge,
        pin: String,
        expected: NativeCommandRecord?,
    ): Map<String, Any> {
        val memberCredentials = challenge.credentials(pin)
        try {
            // Holding the gate keeps the session check, pending-command check, order read, record
            // preparation and dispatch from interleaving with other calls that take it.
            return gate.withLock {
                val current = verifiedSession()
                requireMemberPending(expected)
                if (!challenge.live()) error("NATIVE_MEMBER_CHALLENGE_EXPIRED")
                val scope = current.scope
                val order = api.order(scope, checkout.orderId, "zh-CN")
                // A missing catalog counts as member payment not allowed.
                checkout.requireCurrent(scope, order, online, getCatalog()?.allowed("memberPayment") == true)
                // A retry reuses the expected record, which keeps its operationId, once
                // requireOriginal confirms it matches this checkout.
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
                        // The record is stored through commands.prepare before dispatch runs,
                        // keyed to the table.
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
            // Runs on success and on any exception thrown inside the try.
            memberCredentials.clear()
            challenge.clear()
        }
    }

}
