/*
 * Keeps one lazily created instance of each store, database and ledger for the life of the
 * process. It picks between the sample and paired pair on every read of database or ledger, so
 * switching modes needs no restart. Only the paired ledger gets a cash-authorization callback into
 * the connection repository, which wraps the paired database. Background sync is scheduled once
 * when the process starts.
 */
package com.pritefen.pos.offline

import android.app.Application
import com.pritefen.pos.offline.data.OfflineDatabase
import com.pritefen.pos.offline.data.OfflineLedger
import com.pritefen.pos.offline.data.OfflineSession
import com.pritefen.pos.offline.store.NativeDishImageCache
import com.pritefen.pos.offline.store.NativePosApi
import com.pritefen.pos.offline.store.NativePosHttp
import com.pritefen.pos.offline.store.NativePosRepository
import com.pritefen.pos.offline.store.NativeServerConfig
import com.pritefen.pos.offline.store.NativeStoreDatabase
import com.pritefen.pos.offline.sync.ConnectionRepository
import com.pritefen.pos.offline.sync.SyncWorker
import java.io.File

/** Holds the sample and paired stores; the paired-mode preference selects which one is active. */
class OfflineApplication : Application() {
    val nativeDishImages: NativeDishImageCache by lazy {
        NativeDishImageCache(File(noBackupFilesDir, "menu-picture-cache-v1"))
    }

    val nativeStore: NativePosRepository by lazy {
        val preferences = getSharedPreferences("native-login", MODE_PRIVATE)
        val address = preferences.getString("server-address", null)
        // The address is read only on first access, so a later change to the saved address has no
        // effect until the process restarts.
        val server = NativeServerConfig.parse(address ?: "https://pos.example/api")
        NativePosRepository(
            database = NativeStoreDatabase.open(this),
            api = NativePosApi(NativePosHttp(server)),
        )
    }

    val sampleDatabase: OfflineDatabase by lazy { OfflineDatabase.openDemo(this) }
    val pairedDatabase: OfflineDatabase by lazy { OfflineDatabase.openPaired(this) }
    val connection: ConnectionRepository by lazy { ConnectionRepository(this, pairedDatabase) }
    val sampleLedger: OfflineLedger by lazy { OfflineLedger(sampleDatabase, OfflineSession(demoOnly = true)) }
    val pairedLedger: OfflineLedger by lazy {
        OfflineLedger(
            db = pairedDatabase,
            session = OfflineSession(demoOnly = false),
            authorizeCash = { connection.requireCash() },
        )
    }

    /**
     * Read from preferences on every access; the apply() call in setPairedMode updates the
     * in-memory preferences at once, so the next read sees the new value.
     */
    val pairedMode: Boolean
        get() = getSharedPreferences("preview-mode", MODE_PRIVATE).getBoolean("paired", false)

    fun setPairedMode(paired: Boolean) {
        getSharedPreferences("preview-mode", MODE_PRIVATE).edit().putBoolean("paired", paired).apply()
    }

    val database: OfflineDatabase
        get() = if (pairedMode) pairedDatabase else sampleDatabase

    val ledger: OfflineLedger
        get() = if (pairedMode) pairedLedger else sampleLedger

    override fun onCreate() {
        super.onCreate()
        SyncWorker.schedule(this)
    }
}
