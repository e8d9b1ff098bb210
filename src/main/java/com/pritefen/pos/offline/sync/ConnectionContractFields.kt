/*
 * Field checkers for ConnectionContract that either return a decoded JSON value with its type or
 * throw through require or error. Integers must already be Long in the parsed map, and utc returns
 * epoch milliseconds in UTC.
 */
@file:JvmName("ConnectionContractKt")

package com.pritefen.pos.offline.sync

import com.pritefen.pos.offline.domain.ClosedAt
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal fun obj(value: Any?, keys: Set<String>): Map<String, Any?> {
    // The key sets must match exactly, so a missing key or an extra key is rejected.
    require(value is Map<*, *> && value.keys == keys)
    @Suppress("UNCHECKED_CAST")
    return value as Map<String, Any?>
}

internal fun str(map: Map<String, Any?>, key: String): String = map[key] as? String ?: error("INVALID_STRING")
internal fun int(map: Map<String, Any?>, key: String, range: LongRange): Long = (map[key] as? Long ?: error("INVALID_INTEGER")).also { require(it in range) }

internal fun canonicalUuid(value: String): String {
    // The round-trip rejects any string that UUID would print differently, such as uppercase hex.
    require(UUID.fromString(value).toString() == value)
    return value
}

internal fun text(value: String, max: Int = 600): String {
    // Rejects any character below 0x20, including tabs and newlines.
    require(value.toByteArray(Charsets.UTF_8).size <= max && value.none { it.code < 0x20 })
    return value
}

internal fun utc(value: String): Long {
    require(ClosedAt.isValid(value))
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }.parse(value)!!.time
}
