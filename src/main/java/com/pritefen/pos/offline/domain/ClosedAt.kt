package com.pritefen.pos.offline.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A sale's closing time in whole UTC seconds, written as yyyy-MM-dd'T'HH:mm:ss'Z'. */
data class ClosedAt(val value: String) {
    init {
        require(isValid(value))
    }

    companion object {
        private val shape = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")

        fun fromMillis(millis: Long): ClosedAt = ClosedAt(format().format(Date(millis)))

        /** Only a real date and time in exactly this form passes: "2024-02-30T10:00:00Z" does not. */
        fun isValid(value: String): Boolean = shape.matches(value) &&
            runCatching { format().run { format(parse(value)!!) } == value }.getOrDefault(false)

        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }
    }
}
