/*
 * Holds a table's draft payload JSON, with an optional order id and expected revision.
 */
package com.pritefen.pos.offline.store

data class SharedDraft(
  val scopeKey: String,
  val draftKey: String,
  val tableId: Long,
  val orderId: Long?,
  val expectedRevision: String?,
  val payloadJson: String,
  val savedAtMillis: Long,
)
