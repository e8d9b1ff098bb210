/*
 * Immutable group holding options plus a minimum and maximum that are not validated here.
 */
package com.pritefen.pos.offline.store

data class NativeModifierGroup(val id: Long, val name: String, val minimum: Int, val maximum: Int, val options: List<NativeModifier>)
