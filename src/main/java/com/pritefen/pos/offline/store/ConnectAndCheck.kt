/*
 * Points the repository at the parsed server address and saves its API base in private
 * preferences. It then reports the connection check result as a message.
 */
package com.pritefen.pos.offline.store

import android.content.Context

import com.pritefen.pos.offline.R

internal suspend fun NativePosActivity.connectAndCheck(address: String) {
    repository.configureConnection(NativeServerConfig.parse(address))
    getSharedPreferences("native-login", Context.MODE_PRIVATE).edit().putString("server-address", repository.server.apiBase).apply()
    message = getString(R.string.connection_ok, repository.checkConnection())
}
