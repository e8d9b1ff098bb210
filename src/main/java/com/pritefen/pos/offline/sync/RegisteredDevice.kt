/*
 * Holds device and store IDs; init rejects any string that is not a canonical lowercase UUID.
 */
package com.pritefen.pos.offline.sync

import java.util.UUID

data class RegisteredDevice(
    val deviceId: String,
    val storeUuid: String,
) {
    init {
        require(UUID.fromString(deviceId).toString() == deviceId)
        require(UUID.fromString(storeUuid).toString() == storeUuid)
    }
}
