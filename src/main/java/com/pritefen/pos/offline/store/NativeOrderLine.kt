/*
 * Holds one parsed order line, with amounts in minor units and quantity as text.
 */
package com.pritefen.pos.offline.store

data class NativeOrderLine(
    val id: Long,
    val itemId: Long?,
    val name: String,
    val quantity: String,
    val unitMinor: Long,
    val lineTotalMinor: Long,
    val note: String
)
