/*
 * Each currency carries its count of decimal places, which Money uses.
 */
package com.pritefen.pos.offline.domain

enum class Currency(val scale: Int) { USD(2), KHR(2) }
