/*
 * Declares the Room database over five entities at schema version 1, without exporting a schema,
 * and opens it under a fixed file name.
 */
package com.pritefen.pos.offline.store

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [SharedOrderCache::class, NativeTableCache::class, StaffScopeCache::class, SharedDraft::class, NativeCommandRecord::class],
    version = 1,
    exportSchema = false
)
abstract class NativeStoreDatabase : RoomDatabase() {
    abstract fun store(): NativeStoreDao

    companion object {
        /**
         * Uses the application context, so no Activity is held, and each call builds a new
         * database object.
         */
        fun open(context: Context): NativeStoreDatabase = Room.databaseBuilder(
            context.applicationContext,
            NativeStoreDatabase::class.java,
            "vendor-native-store-preview.sqlite"
        ).build()
    }
}
