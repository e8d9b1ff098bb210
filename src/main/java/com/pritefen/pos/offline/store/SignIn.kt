/*
 * Configures and saves the server address, logs in with the activity's locale, then restores state
 * from any pending record.
 */
package com.pritefen.pos.offline.store

import android.content.Context

internal suspend fun NativePosActivity.signIn(address: String, storeCode: String, employeeCode: String, transientPassword: String) {
    repository.configureConnection(NativeServerConfig.parse(address))
    getSharedPreferences("native-login", Context.MODE_PRIVATE).edit().putString("server-address", repository.server.apiBase).apply()
    repository.login(storeCode, employeeCode, transientPassword, localeCode)
    // Clearing first means a table is selected again only when a pending record names one.
    table = null
    order = null
    draft = null
    pending = repository.pending()
    pending?.let {
        val tableId = NativeJson.parse(it.json).nativeObject().nativeLong("tableId")
        selectTable(tableId, false)
    }
}
