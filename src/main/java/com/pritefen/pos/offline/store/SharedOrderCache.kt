/*
 * Caches one order's JSON under a scope key and revision string.
 */
package com.pritefen.pos.offline.store

data class SharedOrderCache(
  val scopeKey: String,
  val orderId: Long,
  val revision: String,
  val orderJson: String,
)
