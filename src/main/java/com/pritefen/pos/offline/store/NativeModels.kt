/*
 * Validating readers over loosely typed maps: each one fails through require or error when a value
 * is out of range, and the @JvmName wrappers expose the same checks as plain functions.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.domain.MAX_MINOR

internal fun Map<String, Any?>.id(key: String) = nativeLong(this, key).also { require(it > 0L) }
/**
 * Accepts 0 through MAX_MINOR inclusive; negative amounts fail.
 */
internal fun Map<String, Any?>.minor(key: String) = nativeLong(this, key).also { require(it in 0L..MAX_MINOR) }
internal fun Map<String, Any?>.revision() = nativeText(this, "revision").also { require(it.matches(Regex("[a-f0-9]{64}"))) }
internal fun Map<String, Any?>.flag(key: String) = this[key] as? Boolean ?: error("INVALID_${key}")
/**
 * A missing or null key yields null; any present value must be a positive id.
 */
internal fun Map<String, Any?>.nullableId(key: String): Long? = this[key]?.let { id(key) }
@JvmName("idOf") internal fun id(map: Map<String, Any?>, key: String) = map.id(key)
@JvmName("minorOf") internal fun minor(map: Map<String, Any?>, key: String) = map.minor(key)
@JvmName("revisionOf") internal fun revision(map: Map<String, Any?>) = map.revision()
@JvmName("flagOf") internal fun flag(map: Map<String, Any?>, key: String) = map.flag(key)
@JvmName("nullableIdOf") internal fun nullableId(map: Map<String, Any?>, key: String) = map.nullableId(key)
