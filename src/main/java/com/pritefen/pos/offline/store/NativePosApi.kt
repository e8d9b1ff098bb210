/*
 * Wraps the HTTP transport for a point-of-sale server. Each call sends an optional JSON body built
 * with NativeJson through NativePosHttp, parses the reply into a map, and checks it before
 * returning. Login and session return an employee session whose CSRF token later mutating calls
 * must pass along. Most scoped calls first require that the caller's scope names the same API base
 * as the currently configured server, so a scope from another server is rejected after configure
 * switches servers. Parsing for bootstrap, tables, orders, members, challenges and commands runs
 * on Dispatchers.Default.
 */
package com.pritefen.pos.offline.store

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativePosApi internal constructor(private val http: NativePosHttp = NativePosHttp()) {
    /**
     * This is read from the transport on every access, so after configure it reflects the new
     * server, and the scope checks below compare against that.
     */
    val server: NativeServerConfig get() = http.server

    fun configure(config: NativeServerConfig) {
        http.configure(config)
    }

    suspend fun checkConnection(): String = http.checkConnection()

    fun forgetSession() {
        http.forgetSession()
    }

    internal suspend fun image(request: NativeDishImageRequest): ByteArray = http.image(request)

    suspend fun login(store: String, employee: String, password: String): NativeEmployeeSession {
        val body = NativeJson.encode(
            mapOf(
                "storeCode" to store,
                "employeeCode" to employee,
                "password" to password,
            ),
        )
        // The returned session is tied to the API base in effect when the reply arrives.
        return NativeProtocol.employeeSession(
            NativeJson.parse(http.request("/auth/login", body)).nativeObject(),
            server.apiBase,
        )
    }

    suspend fun session(): NativeEmployeeSession = NativeProtocol.employeeSession(
        NativeJson.parse(http.request("/session")).nativeObject(),
        server.apiBase,
    )

    suspend fun changePassword(
        session: NativeEmployeeSession,
        current: String,
        replacement: String,
    ): NativeEmployeeSession {
        // There is no message here, so a mismatch throws IllegalArgumentException with the default
        // text.
        require(session.scope.serverBase == server.apiBase)
        val body = NativeJson.encode(
            mapOf(
                "currentPassword" to current,
                "newPassword" to replacement,
            ),
        )
        return NativeProtocol.employeeSession(
            NativeJson.parse(http.request("/auth/change-password", body, session.csrf)).nativeObject(),
            server.apiBase,
        )
    }

    /**
     * The finally block drops the local session even when the logout request throws, and the
     * exception still reaches the caller.
     */
    suspend fun logout(csrf: String) {
        try {
            http.request("/auth/logout", "{}", csrf)
        } finally {
            http.forgetSession()
        }
    }

    suspend fun bootstrap(scope: NativeScope, locale: String): Map<String, Any?> = withContext(Dispatchers.Default) {
        require(scope.serverBase == server.apiBase) { "NATIVE_SERVER_SCOPE" }
        val data = NativeJson.parse(http.request("/native-pos/bootstrap", locale = locale)).nativeObject()
        // The parse result is discarded and the raw map is returned, so callers receive the
        // unconverted data.
        NativeBootstrap.parse(data, scope)
        data
    }

    suspend fun tables(scope: NativeScope, locale: String): Map<String, Any?> = withContext(Dispatchers.Default) {
        require(scope.serverBase == server.apiBase) { "NATIVE_SERVER_SCOPE" }
        val data = NativeJson.parse(http.request("/native-pos/tables", locale = locale)).nativeObject()
        NativeTables.parse(data, scope)
        data
    }

    suspend fun order(scope: NativeScope, id: Long, locale: String): NativeOrder = withContext(Dispatchers.Default) {
        require(scope.serverBase == server.apiBase) { "NATIVE_SERVER_SCOPE" }
        val data = NativeJson.parse(http.request("/native-pos/orders/$id", locale = locale)).nativeObject()
        NativeProtocol.requireScope(data, scope)
        // The reply must describe the order that was asked for; for example, requesting order 42
        // and receiving order 41 throws.
        NativeOrder.parse(data["order"].nativeObject()).also { require(it.id == id) }
    }

    suspend fun member(scope: NativeScope, code: String): NativeMember = withContext(Dispatchers.Default) {
        require(scope.serverBase == server.apiBase) { "NATIVE_SERVER_SCOPE" }
        val data = NativeJson.parse(
            http.request(
                "/members/lookup",
                memberCode = NativeMember.code(code),
                staffScope = scope,
            ),
        ).nativeObject()
        // The lookup code is passed through NativeMember.code before it is sent, and the staff
        // scope travels with the request.
        NativeMember.parse(data["member"].nativeObject())
    }

    suspend fun memberChallenge(
        checkout: NativeMemberCheckout,
        csrf: String,
    ): NativeMemberChallenge = withContext(Dispatchers.Default) {
        require(checkout.scope.serverBase == server.apiBase) { "NATIVE_SERVER_SCOPE" }
        val body = NativeJson.encode(
            mapOf(
                "memberId" to checkout.member.id,
                "context" to checkout.context(),
            ),
        )
        NativeMemberChallenge.parse(
            NativeJson.parse(
                http.request(
                    "/member-identity/challenges",
                    body,
                    csrf,
                    staffScope = checkout.scope,
                ),
            ).nativeObject(),
        )
    }

    suspend fun memberPhoto(scope: NativeScope, id: Long): ByteArray {
        require(scope.serverBase == server.apiBase) { "NATIVE_SERVER_SCOPE" }
        return http.memberPhoto(scope, id)
    }

    suspend fun memberConfirm(
        scope: NativeScope,
        challenge: NativeMemberChallenge,
        csrf: String,
    ): String {
        // Only a live challenge in mode 1 may be confirmed by staff.
        require(scope.serverBase == server.apiBase && challenge.mode == 1 && challenge.live()) {
            "NATIVE_MEMBER_MANUAL_NOT_ALLOWED"
        }
        val data = NativeJson.parse(
            http.request("/member-identity/challenges/${challenge.id}/confirm", "{}", csrf, staffScope = scope),
        ).nativeObject()
        // Both conditions must hold, otherwise IllegalStateException is thrown, so the constant is
        // returned only after the server confirms.
        check(data["ok"] == true && data["status"] == "verified")
        return "verified"
    }

    suspend fun memberPoll(scope: NativeScope, challenge: NativeMemberChallenge): String {
        // Polling does not restrict the mode, but it needs an id to build the path.
        require(scope.serverBase == server.apiBase && challenge.id != null && challenge.live()) {
            "NATIVE_MEMBER_CHALLENGE_EXPIRED"
        }
        val data = NativeJson.parse(
            http.request("/member-identity/challenges/${challenge.id}", staffScope = scope),
        ).nativeObject()
        // The reply must refer to the same challenge that was polled.
        check(data["challengeId"] == challenge.id)
        return data.nativeText("status").also {
            // Any status outside these five values throws instead of being passed on.
            require(it in setOf("pending", "verified", "expired", "failed", "consumed"))
        }
    }

    internal suspend fun command(
        operation: NativeOperation,
        session: NativeEmployeeSession,
        memberCredentials: NativeMemberCredentials? = null,
    ): Map<String, Any?> = withContext(Dispatchers.Default) {
        // Both the session and the operation must target the configured server, so an operation
        // queued for one server cannot be sent to another.
        require(session.scope.serverBase == server.apiBase && operation.serverBase == server.apiBase) {
            "NATIVE_SERVER_SCOPE"
        }
        val data = NativeJson.parse(
            http.request(
                "/native-pos/commands",
                operation.transportEnvelope(session.scope, memberCredentials),
                session.csrf,
            ),
        ).nativeObject()
        // The acknowledgement is checked against the operation and scope before the raw map is
        // returned.
        NativeAck.validate(operation, session.scope, data)
        data
    }
}
