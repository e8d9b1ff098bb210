/*
 * Pads a positive order number to four digits, so 7 becomes "0007".
 */
package com.pritefen.pos.offline.domain

object OrderDisplay {
    fun number(value: Long): String {
        require(value > 0)
        return value.toString().padStart(4, '0')
    }
}
