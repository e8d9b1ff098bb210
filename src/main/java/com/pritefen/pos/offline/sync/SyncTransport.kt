/*
 * Sends outbox events to a server and returns its reply; identity may be null.
 */
package com.pritefen.pos.offline.sync

import com.pritefen.pos.offline.data.OutboxEvent

interface SyncTransport {
    val configured: Boolean
    val identity: RegisteredDevice?
    suspend fun push(events: List<OutboxEvent>): SyncReply
}
