/*
 * The server's answer for one event, compared field by field with a sent event.
 */
package com.pritefen.pos.offline.sync

data class SyncReceipt(val eventId: String, val sequence: Long, val payloadSha256: String, val cursor: Long, val status: String)
