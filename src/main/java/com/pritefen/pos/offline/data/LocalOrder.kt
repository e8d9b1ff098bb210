/*
 * Room row for one order, with amounts held as Long minor units, a status that moves from DRAFT to
 * PAID, and an ownership flag.
 */
package com.pritefen.pos.offline.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_orders")
data class LocalOrder(
    @PrimaryKey val orderId: String,
    val ownership: String = "LOCAL",
    val status: String = "DRAFT",
    val currency: String = "USD",
    val totalMinor: Long = 0,
    val receivedMinor: Long = 0,
    val changeMinor: Long = 0,
    val createdAtMillis: Long,
    val eventId: String? = null,
    val displayNumber: Long = 0,
    val businessCycleId: String = "",
)
