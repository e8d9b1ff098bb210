/*
 * Pairing result: device identity, token with its expiry, server time and next sequence.
 */
package com.pritefen.pos.offline.sync

data class PairReply(
    val identity: RegisteredDevice,
    val token: String,
    val expiresAt: Long,
    val serverTime: Long,
    val expectedNextSequence: Long,
)
