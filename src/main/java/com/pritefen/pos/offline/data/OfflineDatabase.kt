/*
 * Room database holding all the offline entities at schema version 3. It can be opened as one of
 * two separate SQLite files, one for demo data and one for a paired device. An existing file at
 * version 1 or 2 is upgraded in steps through the two registered migrations.
 */
package com.pritefen.pos.offline.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * exportSchema = false means no schema JSON is written, so the migrations below are the only
 * record of how each version's tables are built.
 */
@Database(entities = [DeviceState::class, LocalOrder::class, OrderLine::class, OutboxEvent::class, DeviceBinding::class, MenuCache::class, BusinessCycle::class, DailyClose::class], version = 3, exportSchema = false)
abstract class OfflineDatabase : RoomDatabase() {
    abstract fun ledger(): OfflineDao
    companion object {
        /**
         * Adds the binding and menu tables with the same columns and singleton key as their
         * entities, so Room's schema check passes after the upgrade.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS device_binding (singleton INTEGER NOT NULL, deviceId TEXT NOT NULL, storeUuid TEXT NOT NULL, expiresAtMillis INTEGER NOT NULL, state TEXT NOT NULL, PRIMARY KEY(singleton))")
                db.execSQL("CREATE TABLE IF NOT EXISTS menu_cache (singleton INTEGER NOT NULL, revision TEXT NOT NULL, bootstrapJson TEXT NOT NULL, savedAtMillis INTEGER NOT NULL, PRIMARY KEY(singleton))")
            }
        }
        /**
         * The NOT NULL defaults give existing orders displayNumber 0 and businessCycleId '',
         * matching the entity defaults.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_orders ADD COLUMN displayNumber INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_orders ADD COLUMN businessCycleId TEXT NOT NULL DEFAULT ''")
                db.execSQL("CREATE TABLE IF NOT EXISTS business_cycle_state (singleton INTEGER NOT NULL, cycleId TEXT NOT NULL, startedAtMillis INTEGER NOT NULL, nextDisplayNumber INTEGER NOT NULL, PRIMARY KEY(singleton))")
                db.execSQL("CREATE TABLE IF NOT EXISTS daily_closes (cycleId TEXT NOT NULL, startedAtMillis INTEGER NOT NULL, closedAtMillis INTEGER NOT NULL, paidCount INTEGER NOT NULL, usdTotalMinor INTEGER NOT NULL, khrTotalMinor INTEGER NOT NULL, PRIMARY KEY(cycleId))")
            }
        }
        /**
         * Each open names its own file, so demo and paired orders never share tables. Both
         * register the same migrations, because Room refuses to open an older file when no
         * migration path exists.
         */
        fun openDemo(context: Context): OfflineDatabase = Room.databaseBuilder(context.applicationContext, OfflineDatabase::class.java, "pritefen-preview-samples.sqlite").addMigrations(MIGRATION_1_2, MIGRATION_2_3).build()
        fun openPaired(context: Context): OfflineDatabase = Room.databaseBuilder(context.applicationContext, OfflineDatabase::class.java, "pritefen-preview-paired.sqlite").addMigrations(MIGRATION_1_2, MIGRATION_2_3).build()
    }
}
