/*
 * Extension helpers read typed fields from parsed JSON objects, failing with an INVALID_ plus key
 * error when a field is absent or of the wrong kind. The JvmName-tagged functions expose the same
 * checks as plain top-level functions under distinct names.
 */
@file:JvmName("NativeJsonKt")

package com.pritefen.pos.offline.store

import java.math.BigDecimal

@Suppress("UNCHECKED_CAST")
fun Any?.nativeObject(): Map<String, Any?> {
    // Every key is checked to be a String before the unchecked cast.
    require(this is Map<*, *> && this.keys.all { it is String })
    return this as Map<String, Any?>
}

fun Map<String, Any?>.nativeText(key: String) = this[key] as? String ?: error("INVALID_${key}")
/**
 * longValueExact throws ArithmeticException for a fraction like 1.5 or a value beyond Long range.
 */
fun Map<String, Any?>.nativeLong(key: String) = when (val value = this[key]) {
    is BigDecimal -> value.longValueExact()
    is Long -> value
    is Int -> value.toLong()
    else -> error("INVALID_${key}")
}
/**
 * A string value is parsed as a decimal, so malformed text throws NumberFormatException rather
 * than the INVALID_ error.
 */
fun Map<String, Any?>.nativeDecimal(key: String): BigDecimal = when (val value = this[key]) {
    is BigDecimal -> value
    is String -> BigDecimal(value)
    is Long -> BigDecimal.valueOf(value)
    else -> error("INVALID_${key}")
}
/**
 * Only the list itself is checked; its element types are not.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.nativeList(key: String) = this[key] as? List<Any?> ?: error("INVALID_${key}")
@JvmName("nativeObjectOf") fun nativeObject(value: Any?) = value.nativeObject()
@JvmName("nativeTextOf") fun nativeText(map: Map<String, Any?>, key: String) = map.nativeText(key)
@JvmName("nativeLongOf") fun nativeLong(map: Map<String, Any?>, key: String) = map.nativeLong(key)
@JvmName("nativeListOf") fun nativeList(map: Map<String, Any?>, key: String) = map.nativeList(key)
