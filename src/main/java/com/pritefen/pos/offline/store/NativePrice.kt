/*
 * Holds one price: its level, label and minor amount.
 */
package com.pritefen.pos.offline.store

data class NativePrice(val level: Long, val label: String, val minor: Long)
