/*
 * A SyncTransport that reports configured = false, has no identity, and throws
 * IllegalStateException("DEVICE_NOT_PROVISIONED") on every push.
 */
package com.pritefen.pos.offline.sync

import com.pritefen.pos.offline.data.OutboxEvent

class UnconfiguredTransport : SyncTransport {
    override val configured = false
    override val identity: RegisteredDevice? = null

    override suspend fun push(events: List<OutboxEvent>): SyncReply {
        error("DEVICE_NOT_PROVISIONED")
    }
}
