/*
 * Checks the scope through NativeProtocol, parses up to 10,000 tables in order, and throws
 * IllegalArgumentException on a longer list or duplicate ids.
 */
package com.pritefen.pos.offline.store

object NativeTables {
  fun parse(raw: Map<String, Any?>, scope: NativeScope): List<NativeTable> {
    NativeProtocol.requireScope(raw, scope)
    val values = raw.nativeList("tables")
    require(values.size <= 10_000)
    val tables = values.map { NativeTable.parse(it.nativeObject()) }
    // Table ids must be unique.
    require(tables.map { it.id }.distinct().size == tables.size)
    return tables
  }
}
