/*
 * Single row keyed 1 that binds this device to a store, with an expiry and a state that defaults
 * to ACTIVE.
 */
package com.pritefen.pos.offline.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "device_binding")
data class DeviceBinding(
    @PrimaryKey val singleton: Int = 1,
    val deviceId: String,
    val storeUuid: String,
    val expiresAtMillis: Long,
    val state: String = "ACTIVE",
)
