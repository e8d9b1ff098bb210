package com.pritefen.pos.offline.store

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativePosRepository(
    private val api: NativePosApi,
) {
    /**
     * Each check and its following API call run under this one lock, so calls never interleave
     * between check and request.
     */
    private val gate = Mutex()

    @Volatile private var online = false

    @Volatile private var session: NativeEmployeeSession? = null

    // Looks up a member by code, only while online with member payment allowed by the catalog.
    suspend fun lookupMember(code: String, expected: NativeCommandRecord?): NativeMember = gate.withLock {
        check(online && catalog?.allowed("memberPayment") == true) { "NATIVE_MEMBER_NOT_ALLOWED" }
        val scope = verifiedSession().scope
        requireMemberPending(expected)
        // A retried record may only look up the member code it was first created with, in the same
        // scope; a null record allows any code.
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
            expected?.let { checkout.requireOriginal(it.operation()) }
            // The checkout must carry the verified session's scope.
            check(
                online &&
                    catalog?.allowed("memberPayment") == true &&
                    current.scope == checkout.scope,
            ) { "NATIVE_MEMBER_NOT_ALLOWED" }
            api.memberChallenge(checkout, current.csrf)
        }

}
