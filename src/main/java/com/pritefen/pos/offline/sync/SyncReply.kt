/*
 * The server's reply scope plus receipts, which are matched to sent events by index.
 */
package com.pritefen.pos.offline.sync

data class SyncReply(val deviceId: String, val storeUuid: String, val receipts: List<SyncReceipt>)
