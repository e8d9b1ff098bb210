/*
 * One-row table (key fixed at 1) holding the current cycle and its next display number.
 */
package com.pritefen.pos.offline.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "business_cycle_state")
data class BusinessCycle(
    @PrimaryKey val singleton: Int = 1, val cycleId: String, val startedAtMillis: Long,
    val nextDisplayNumber: Long = 1,
)
