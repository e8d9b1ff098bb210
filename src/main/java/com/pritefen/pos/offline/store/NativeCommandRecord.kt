/*
 * Holds one stored command; operation() passes its first six fields to NativeOperation, leaving
 * out draftKey, createdAtMillis and resultJson.
 */
package com.pritefen.pos.offline.store

data class NativeCommandRecord(val operationId: String, val scopeKey: String, val command: String, val json: String, val payloadSha256: String, val state: String, val draftKey: String, val createdAtMillis: Long, val resultJson: String? = null) {
    internal fun operation() = NativeOperation(operationId, scopeKey, command, json, payloadSha256, state)
}
