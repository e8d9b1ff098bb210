/*
 * Builds a table record from a decoded map, keeping the raw map beside the typed fields and
 * summarising each nested order.
 */
package com.pritefen.pos.offline.store

data class NativeTable(
  val id: Long,
  val code: String,
  val area: String,
  val seats: Int,
  val status: String,
  val revision: String,
  val orders: List<NativeOrderSummary>,
  val raw: Map<String, Any?>,
) {
  companion object {
    fun parse(raw: Map<String, Any?>): NativeTable {
      val status = raw.nativeText("status")
      // Any other status throws IllegalArgumentException and rejects the whole table.
      require(status in setOf("idle", "dining", "awaiting_clear"))
      val orders = raw.nativeList("orders").map {
        val order = it.nativeObject()
        // A String displayNumber wins; otherwise orderNo is read as text.
        NativeOrderSummary(order.id("id"), order["displayNumber"] as? String ?: order.nativeText("orderNo"), order.nativeText("status"), order.revision(), order.minor("totalMinor"))
      }
      return NativeTable(raw.id("id"), raw.nativeText("tableCode"), raw["area"] as? String ?: "", raw.nativeLong("seats").toInt(), status, raw.revision(), orders, raw)
    }
  }
}
