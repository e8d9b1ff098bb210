/*
 * Parses JSON text into maps, lists, strings, booleans, null and BigDecimal numbers, and encodes
 * such values back to compact JSON with object keys sorted, so equal data yields the same text,
 * which sha256 then hashes to lowercase hex. Parsing runs one recursive-descent Parser whose
 * single index moves forward through the input. Any syntax error or exceeded limit ends in an
 * IllegalArgumentException from require or an IllegalStateException from error, never a partial
 * result.
 */
package com.pritefen.pos.offline.store

import java.math.BigDecimal
import java.security.MessageDigest

/** Strict, size-limited JSON parser and canonical (sorted-key) encoder. */
object NativeJson {
    fun parse(value: String): Any? {
        // The 4 MiB limit counts UTF-8 bytes, not chars, so multi-byte text reaches it sooner.
        require(value.toByteArray(Charsets.UTF_8).size <= 4 * 1024 * 1024)
        return Parser(value).parse()
    }

    fun encode(value: Any?): String = when (value) {
        null -> "null"
        is Boolean -> value.toString()
        is Long, is Int, is Byte, is Short -> value.toString()
        is String -> quote(value)
        is BigDecimal -> value.stripTrailingZeros().toPlainString()
        is List<*> -> value.joinToString(",", "[", "]") { encode(it) }
        is Map<*, *> -> {
            // Non-string keys are rejected rather than converted to text, so the output stays
            // valid JSON.
            require(value.keys.all { it is String })
            @Suppress("UNCHECKED_CAST")
            val sortedKeys = (value as Map<String, Any?>).keys.sorted()
            sortedKeys.joinToString(",", "{", "}") { quote(it) + ":" + encode(value[it]) }
        }
        else -> error("UNSUPPORTED_JSON_VALUE")
    }

    fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    private fun quote(value: String): String {
        // A lone surrogate does not survive the UTF-8 round trip, so such strings are refused
        // instead of being encoded in altered form.
        require(String(value.toByteArray(Charsets.UTF_8), Charsets.UTF_8) == value)
        return buildString {
            append('"')
            value.forEach { character ->
                when (character) {
                    '"' -> append("\\\"")
                    '\\' -> append("\\\\")
                    '\b' -> append("\\b")
                    '\u000C' -> append("\\f")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    '\u2028' -> append("\\u2028")
                    '\u2029' -> append("\\u2029")
                    else -> if (character.code < 0x20) append("\\u%04x".format(character.code)) else append(character)
                }
            }
            append('"')
        }
    }

    /**
     * Single-use: every helper reads and advances the shared index, so one instance parses one
     * input once.
     */
    private class Parser(private val value: String) {
        private var index = 0
        /**
         * After the top value only whitespace may remain, so "1 2" fails.
         */
        fun parse(): Any? = read(0).also {
            space()
            require(index == value.length)
        }

        private fun space() {
            while (index < value.length && value[index] in " \r\n\t") index++
        }

        private fun take(character: Char): Boolean {
            if (index < value.length && value[index] == character) {
                index++
                return true
            }
            return false
        }

        private fun read(depth: Int): Any? {
            // Each nested object or array adds 1, so values may sit at depths 0 through 32 and a
            // 34th level fails.
            require(depth <= 32)
            space()
            require(index < value.length)
            return when (value[index]) {
                '{' -> run {
                    index++
                    space()
                    val result = linkedMapOf<String, Any?>()
                    // An immediate closing brace handles "{}"; otherwise each comma must be
                    // followed by a quoted key, so a trailing comma fails in string().
                    if (!take('}')) {
                        do {
                            space()
                            val key = string()
                            // Duplicate keys are rejected, not overwritten.
                            require(key !in result)
                            space()
                            require(take(':'))
                            // Checked before insertion, so an object holds at most 10,000 entries.
                            require(result.size < 10_000)
                            result[key] = read(depth + 1)
                            space()
                        } while (take(','))
                        require(take('}'))
                    }
                    result
                }
                '[' -> run {
                    index++
                    space()
                    val result = mutableListOf<Any?>()
                    if (!take(']')) {
                        do {
                            require(result.size < 10_000)
                            result += read(depth + 1)
                            space()
                        } while (take(','))
                        require(take(']'))
                    }
                    result
                }
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> number()
            }
        }

        private fun <T> literal(text: String, result: T): T {
            // Only the prefix is checked, so "truex" passes here and fails later at the
            // end-of-input or delimiter check.
            require(value.startsWith(text, index))
            index += text.length
            return result
        }

        private fun number(): BigDecimal {
            val start = index
            take('-')
            require(index < value.length && value[index] in '0'..'9')
            // A leading zero ends the integer part, so "01" reads 0 and then fails on the leftover
            // 1.
            if (!take('0')) while (index < value.length && value[index] in '0'..'9') index++
            if (take('.')) {
                val first = index
                while (index < value.length && value[index] in '0'..'9') index++
                require(index > first)
            }
            if (take('e') || take('E')) {
                if (!take('+')) take('-')
                val first = index
                while (index < value.length && value[index] in '0'..'9') index++
                require(index > first)
            }
            // Caps the token at 80 characters before BigDecimal builds it.
            require(index - start <= 80)
            val decimal = BigDecimal(value.substring(start, index))
            // E.g. "1e19" has scale -19 and fails, while "0.5" has scale 1 and precision 1 and
            // passes.
            require(decimal.scale() in -18..18 && decimal.precision() <= 30)
            return decimal
        }

        private fun string(): String {
            require(take('"'))
            val result = StringBuilder()
            var closed = false
            while (index < value.length) {
                var character = value[index++]
                if (character == '"') {
                    closed = true
                    break
                }
                if (character == '\\') {
                    require(index < value.length)
                    character = when (val token = value[index++]) {
                        '"', '\\', '/' -> token
                        'b' -> '\b'
                        'f' -> '\u000C'
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        'u' -> {
                            require(index + 4 <= value.length)
                            val hex = value.substring(index, index + 4)
                            require(hex.all { it in "0123456789abcdefABCDEF" })
                            index += 4
                            hex.toInt(16).toChar()
                        }
                        else -> error("INVALID_JSON_ESCAPE")
                    }
                } else {
                    // Unescaped control characters below space are rejected.
                    require(character >= ' ')
                }
                result.append(character)
                // The limit counts decoded chars, not input characters.
                require(result.length <= 32_768)
            }
            require(closed)
            val parsed = result.toString()
            require(String(parsed.toByteArray(Charsets.UTF_8), Charsets.UTF_8) == parsed)
            return parsed
        }
    }
}
