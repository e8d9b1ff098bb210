/*
 * Keeps bootstrap JSON for one scope key with its save time.
 */
package com.pritefen.pos.offline.store

data class StaffScopeCache(
  val scopeKey: String,
  val bootstrapJson: String,
  val savedAtMillis: Long,
)
