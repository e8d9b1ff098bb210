package com.pritefen.pos.offline.store

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// command locks the gate, verifies the employee session, records a pending operation and dispatches it;
// retry dispatches the operation that is still pending for the session's scope.
class NativePosRepository(
  private val commands: NativeCommandStore
) {
  /**
   * Serializes command and retry so their records and dispatches never interleave.
   */
  private val gate = Mutex()
  @Volatile private var session: NativeEmployeeSession? = null
  @Volatile private var online = false

  suspend fun command(action: String, orderId: Long?, tableId: Long?, revision: String?, payload: Map<String, Any?>, draftKey: String?): Map<String, Any?> = gate.withLock {
    // Offline calls fail before the session is checked or anything is recorded.
    check(online) { "NATIVE_CONNECTION_REQUIRED" }
    val currentSession = verifiedSession()
    val prepared = NativeOperation.prepare(
      currentSession.scope,
      action,
      mapOf("orderId" to orderId, "tableId" to tableId, "expectedRevision" to revision, "payload" to payload)
    )
    val command = NativeCommandRecord(
      prepared.operationId,
      prepared.scopeKey,
      prepared.command,
      prepared.json,
      prepared.payloadSha256,
      prepared.state,
      draftKey,
      System.currentTimeMillis()
    )
    // Stored before dispatch, so a failed dispatch leaves the operation pending for retry.
    commands.prepare(command)
    dispatch(command, currentSession)
  }

  suspend fun retry(): Map<String, Any?> = gate.withLock {
    val currentSession = verifiedSession()
    // Fails with IllegalStateException when this scope has nothing pending.
    val pending = dao.pending(currentSession.scope.key) ?: error("NATIVE_NO_PENDING_OPERATION")
    dispatch(pending, currentSession)
  }

}
