/*
 * Holds an order's identity, status, revision and total in minor units.
 */
package com.pritefen.pos.offline.store

data class NativeOrderSummary(
    val id: Long,
    val number: String,
    val status: String,
    val revision: String,
    val totalMinor: Long
)
