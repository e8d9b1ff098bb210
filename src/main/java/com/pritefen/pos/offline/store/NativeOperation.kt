/*
 * Models one queued POS command as a hashed JSON body tied to a store and employee scope, with a
 * delivery state that changes as HTTP replies arrive. prepare builds the body and its digest. The
 * init block rejects any instance whose JSON, hash, scope or per-command fields disagree, so each
 * copy made by afterHttp is checked again. transportEnvelope resends the unchanged body only while
 * delivery is locked, and verifyAck checks that a reply echoes the same operation, scope, digest
 * and action.
 */
package com.pritefen.pos.offline.store

import java.util.UUID

internal data class NativeOperation(
    val operationId: String,
    val scopeKey: String,
    val command: String,
    val json: String,
    val payloadSha256: String,
    val state: String = "PREPARED",
) {
    init {
        // The UUID round-trip demands canonical lowercase form, so an uppercase id fails.
        require(UUID.fromString(operationId).toString() == operationId && command in COMMANDS && state in STATES)
        // The digest must match the exact text, so re-encoding the same data with other spacing or
        // key order fails.
        require(json.toByteArray(Charsets.UTF_8).size <= 131072 && NativeJson.sha256(json) == payloadSha256)
        val node = nativeObject(NativeJson.parse(json))
        // The key set must match exactly; one extra or missing key fails.
        require(node.keys == setOf("protocolVersion", "operationId", "storeId", "userId", "action", "orderId", "tableId", "expectedRevision", "payload") &&
            node["operationId"] == operationId && node["action"] == command && node.nativeLong("protocolVersion") == 1L)
        // Rebuilds the scope from the body's store and user plus the server base cut from
        // scopeKey.
        require(NativeScope(node.nativeLong("storeId"), node.nativeLong("userId"), serverBase).key == scopeKey)
        require(node.nativeLong("tableId") > 0 && node["payload"] is Map<*, *>)
        require(!NativeMemberCredentials.containsSecret(node)) { "NATIVE_DURABLE_CREDENTIAL_REJECTED" }
        // create and clear must carry a null orderId; every other command needs a positive one.
        if (command in setOf("create", "clear")) require(node["orderId"] == null) else require(node.nativeLong("orderId") > 0)
        if (command == "create") require(node["expectedRevision"] == null) else require(Regex("[a-f0-9]{64}").matches(node.nativeText("expectedRevision")))
    }
    /**
     * Drops the last two colon-separated parts, e.g. "a:b:7:9" gives "a:b".
     */
    val serverBase: String get() = scopeKey.substringBeforeLast(':').substringBeforeLast(':')
    val deliveryLocked: Boolean get() = state in setOf("PREPARED", "UNCERTAIN", "AUTH_REQUIRED")
    /**
     * Returning the stored text keeps the same operationId and digest on every retry.
     */
    fun sameRetry(currentScope: NativeScope): String {
        check(currentScope.key == scopeKey && deliveryLocked) { "ORIGINAL_EMPLOYEE_REQUIRED" }
        return json
    }
    fun afterHttp(status: Int?, code: String? = null): NativeOperation = copy(
        state = when {
            status == 401 || status == 402 || status == 403 -> "AUTH_REQUIRED"
            status == 409 && code in ROLLED_BACK_CONFLICTS -> "CONFLICT"
            // Other 4xx replies reject only from PREPARED; e.g. 400 while UNCERTAIN stays
            // UNCERTAIN, as do null, 5xx, 408, 429 and unlisted 409 codes.
            status != null && status != 409 && status in 400..499 && status !in setOf(408, 429) && state == "PREPARED" -> "REJECTED"
            else -> "UNCERTAIN"
        }
    )
    fun transportEnvelope(scope: NativeScope, memberCredentials: NativeMemberCredentials? = null): String {
        // Member credentials may travel only beside a member command, never inside the stored
        // body.
        require(memberCredentials == null || command == "member") { "NATIVE_MEMBER_CREDENTIAL_ACTION" }
        return NativeJson.encode(mapOf(
            "operationId" to operationId,
            "storeId" to scope.storeId,
            "userId" to scope.employeeId,
            "requestSha256" to payloadSha256,
            "commandJson" to sameRetry(scope),
        ) + (memberCredentials?.let { mapOf("memberCredentials" to it.transport()) }.orEmpty()))
    }
    fun verifyAck(scope: NativeScope, value: Map<String, Any?>) {
        check(
            scope.key == scopeKey &&
                value["ok"] == true &&
                value.nativeLong("protocolVersion") == 1L &&
                value["operationId"] == operationId &&
                value.nativeLong("storeId") == scope.storeId &&
                value.nativeLong("userId") == scope.employeeId &&
                value["requestSha256"] == payloadSha256 &&
                value["action"] == command &&
                value["duplicate"] is Boolean,
        ) { "NATIVE_ACK_MISMATCH" }
    }
    companion object {
        val COMMANDS = setOf("create", "replace", "send", "cash", "member", "void", "clear")
        val STATES = setOf("PREPARED", "UNCERTAIN", "AUTH_REQUIRED", "CONFLICT", "REJECTED", "ACKED", "RESOLVED")
        val ROLLED_BACK_CONFLICTS = setOf(
            "NATIVE_POS_REVISION_CONFLICT",
            "NATIVE_POS_CONCURRENT_CONFLICT",
            "NATIVE_POS_TABLE_BUSY",
            "NATIVE_POS_CLEAR_STATE",
            "NATIVE_POS_ORDER_STATE",
            "NATIVE_POS_TARGET",
            "NATIVE_POS_SENT_STATUS",
            "NATIVE_POS_STATE_CONFLICT",
        )
        fun prepare(scope: NativeScope, command: String, body: Map<String, Any?>, operationId: String = UUID.randomUUID().toString()): NativeOperation {
            // The body goes first, so these keys replace any same-named keys it holds.
            val json = NativeJson.encode(body + mapOf(
                "protocolVersion" to 1,
                "operationId" to operationId,
                "storeId" to scope.storeId,
                "userId" to scope.employeeId,
                "action" to command,
            ))
            return NativeOperation(operationId, scope.key, command, json, NativeJson.sha256(json))
        }
    }
}
