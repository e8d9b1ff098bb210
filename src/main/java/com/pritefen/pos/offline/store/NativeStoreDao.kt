/*
 * Room queries over commands, cached orders, tables, drafts and staff bootstrap data, with most
 * reads filtered by a scope string. A command counts as pending while its state is QUEUED_OFFLINE,
 * SYNCING or CONFLICT_REVIEW, and pending commands are read oldest first by `createdAt`. The cache
 * writes use REPLACE, so saving again overwrites the row.
 */
package com.pritefen.pos.offline.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NativeStoreDao {
    /**
     * REPLACE deletes any row whose key conflicts and inserts the new one, so reinserting a
     * command resets every column.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCommand(value: NativeCommandRecord)

    /**
     * Returns null when no command has that ID.
     */
    @Query("SELECT * FROM native_commands WHERE commandId = :id")
    suspend fun command(id: String): NativeCommandRecord?

    @Query("SELECT * FROM native_commands WHERE scope = :scope AND state IN ('QUEUED_OFFLINE','SYNCING','CONFLICT_REVIEW') ORDER BY createdAt")
    suspend fun pending(scope: String): NativeCommandRecord?

    @Query("SELECT * FROM native_commands WHERE state IN ('QUEUED_OFFLINE','SYNCING','CONFLICT_REVIEW') ORDER BY createdAt LIMIT 1")
    suspend fun anyPending(): NativeCommandRecord?

    @Query("UPDATE native_commands SET state = :state, opaqueResult = :result WHERE commandId = :id AND scope = :scope")
    suspend fun finish(id: String, scope: String, state: String, result: String?): Int

    /**
     * Sends conflict-review commands for one client key back to SYNCING and returns how many rows
     * changed, or 0 when none were in review.
     */
    @Query("UPDATE native_commands SET state='SYNCING' WHERE state='CONFLICT_REVIEW' AND scope=:scope AND clientKey=:key")
    suspend fun resolveConflict(scope: String, key: String): Int

    /**
     * Newest command for the key by `createdAt`, or null if the key has none.
     */
    @Query("SELECT * FROM native_commands WHERE scope = :scope AND clientKey = :key ORDER BY createdAt DESC LIMIT 1")
    suspend fun lastCommand(scope: String, key: String): NativeCommandRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOrder(value: SharedOrderCache)

    /**
     * Null when the order isn't cached for that scope.
     */
    @Query("SELECT * FROM shared_orders WHERE scope = :scope AND id = :id")
    suspend fun order(scope: String, id: Long): SharedOrderCache?

    @Query("SELECT * FROM shared_orders WHERE scope = :scope ORDER BY updatedAt DESC")
    suspend fun recentOrders(scope: String): List<SharedOrderCache>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveTables(value: NativeTableCache)

    /**
     * Null until tables have been saved for the scope.
     */
    @Query("SELECT * FROM native_tables WHERE scope = :scope")
    suspend fun tables(scope: String): NativeTableCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveDraft(value: SharedDraft)

    /**
     * Null when no draft matches the scope and key.
     */
    @Query("SELECT * FROM shared_drafts WHERE scope = :scope AND draftKey = :key")
    suspend fun draft(scope: String, key: String): SharedDraft?

    @Query("SELECT * FROM shared_drafts WHERE scope = :scope ORDER BY updatedAt DESC")
    suspend fun drafts(scope: String): List<SharedDraft>

    /**
     * Deleting a key that doesn't exist changes nothing.
     */
    @Query("DELETE FROM shared_drafts WHERE scope = :scope AND draftKey = :key")
    suspend fun deleteDraft(scope: String, key: String)

    /**
     * Reads drafts from every scope, unlike the scoped queries above.
     */
    @Query("SELECT * FROM shared_drafts")
    suspend fun allDraftsForUpdateCheck(): List<SharedDraft>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveBootstrap(value: StaffScopeCache)

    /**
     * Null until bootstrap data has been saved for the scope.
     */
    @Query("SELECT * FROM staff_scope WHERE scope = :scope")
    suspend fun bootstrap(scope: String): StaffScopeCache?
}
