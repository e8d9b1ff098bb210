/*
 * Immutable modifier record; data class equality compares all four fields.
 */
package com.pritefen.pos.offline.store

data class NativeModifier(val id: Long, val name: String, val minor: Long, val available: Boolean)
