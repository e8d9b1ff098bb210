/*
 * Turns login data into an employee session and checks that later payloads belong to that
 * session's scope.
 */
package com.pritefen.pos.offline.store

object NativeProtocol {
    /**
     * The password-change flag is set only when the value is exactly Boolean true.
     */
    fun employeeSession(data: Map<String, Any?>, serverBase: String = "https://pos.example/api"): NativeEmployeeSession {
        val user = nativeObject(data["user"])
        return NativeEmployeeSession(
            NativeScope(nativeLong(user, "store_id"), nativeLong(user, "id"), serverBase),
            nativeText(data, "csrfToken"),
            user["initialPasswordChangeRequired"] == true,
        )
    }

    /**
     * Throws IllegalArgumentException with NATIVE_SCOPE_MISMATCH unless protocolVersion is 1 and
     * storeId and userId match the scope.
     */
    fun requireScope(data: Map<String, Any?>, scope: NativeScope) {
        require(nativeLong(data, "protocolVersion") == 1L && nativeLong(data, "storeId") == scope.storeId && nativeLong(data, "userId") == scope.employeeId) { "NATIVE_SCOPE_MISMATCH" }
    }
}
