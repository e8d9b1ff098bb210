/*
 * Data class grouping a registered device, expiry and server times, sequence counters, store
 * details, currency, revision and menu items.
 */
package com.pritefen.pos.offline.sync

import com.pritefen.pos.offline.domain.Currency

data class Bootstrap(
    val identity:RegisteredDevice,val expiresAt:Long,val serverTime:Long,
    val expectedNextSequence:Long,val lastReceivedSequence:Long,val storeName:String,
    val storeCode:String,
    val currency:Currency,val revision:String,val items:List<MenuItem>)
