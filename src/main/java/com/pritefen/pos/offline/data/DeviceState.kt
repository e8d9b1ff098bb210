package com.pritefen.pos.offline.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Primary key defaults to 1, so one state row per install.
 */
@Entity(tableName = "device_state")
data class DeviceState(
    @PrimaryKey val singleton: Int = 1, val instanceId: String,
    /** Next event sequence for this device. */
    val nextSequence: Long = 1,
)
