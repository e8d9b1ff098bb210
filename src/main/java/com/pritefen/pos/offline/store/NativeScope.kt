/*
 * Names one employee in one store on one server, rejecting non-positive ids and a server base that
 * does not parse back to itself.
 */
package com.pritefen.pos.offline.store

data class NativeScope(val storeId: Long, val employeeId: Long, val serverBase: String = "https://pos.example/api") {
    init {
        require(storeId > 0L && employeeId > 0L && NativeServerConfig.parse(serverBase).apiBase == serverBase)
    }
    val key get() = "$serverBase:$storeId:$employeeId"
}
