/*
 * Pairs a scope key with JSON text and its save time in milliseconds.
 */
package com.pritefen.pos.offline.store

data class NativeTableCache(val scopeKey: String, val json: String, val savedAtMillis: Long)
