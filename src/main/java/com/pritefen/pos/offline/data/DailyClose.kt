package com.pritefen.pos.offline.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Immutable day summary for a closed business cycle. */
@Entity(tableName = "daily_closes")
data class DailyClose(
    @PrimaryKey val cycleId: String, val startedAtMillis: Long,
    val closedAtMillis: Long, val paidCount: Int,
    val usdTotalMinor: Long, val khrTotalMinor: Long,
)
