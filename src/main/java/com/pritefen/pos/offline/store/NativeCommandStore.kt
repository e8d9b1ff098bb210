/*
 * Tracks outbound commands in a Room-backed store, moving each one through prepare, then confirm
 * or failure, with the first two inside database transactions. prepare refuses a new command while
 * any command is pending, or when the latest command for the same scope and draft is in conflict.
 * confirm validates the server acknowledgement, caches any returned order, marks the command
 * acknowledged and deletes its draft. failure records the state that the operation derives from
 * the HTTP status and code.
 */
package com.pritefen.pos.offline.store

import androidx.room.withTransaction

class NativeCommandStore(private val database: NativeStoreDatabase) {
    suspend fun prepare(record: NativeCommandRecord): Unit = database.withTransaction {
        record.operation()
        // A failed check throws IllegalStateException, which rolls back the transaction, so the
        // record is not inserted.
        check(dao.anyPending() == null) { "NATIVE_PENDING_OPERATION" }

        val last =dao.lastCommand(record.scopeKey, record.draftKey)
        check(last?.state != "CONFLICT") { "NATIVE_CONFLICT_REQUIRES_COMPARISON" }
        dao.insertCommand(record)
    }

    suspend fun confirm(
        record: NativeCommandRecord,
        data: Map<String, Any?>,
    ): Unit = database.withTransaction {
        val operation =record.operation()
        val scope =NativeJson.parse(operation.json).nativeObject()

        val order =NativeAck.validate(
            operation,
            NativeScope(scope.nativeLong("storeId"), scope.nativeLong("userId"), operation.serverBase),
            data,
        )
        order?.let {
            dao.saveOrder(
                SharedOrderCache(
                    record.scopeKey,
                    it.id,
                    revision =it.revision,
                    orderJson =NativeJson.encode(it.raw),
                ),
            )
        }
        // finish must update exactly one row; otherwise the throw rolls back everything in this
        // transaction, including the saved order.
        check(
            dao.finish(
                record.operationId,
                record.scopeKey,
                state ="ACKED",
                result =NativeJson.encode(data),
            ) ==1,
        )
        dao.deleteDraft(record.scopeKey, record.draftKey)
    }

    suspend fun failure(
        record: NativeCommandRecord,
        status: Int?,
        code: String? =null,
    ) {
        // This runs outside a transaction, and the row count from finish is not checked; status
        // may be null.
        dao.finish(
            id = record.operationId,
            scope = record.scopeKey,
            state =record.operation().afterHttp(status, code).state,
            result =null,
        )
    }

    private val dao
        get() =database.store()
}
