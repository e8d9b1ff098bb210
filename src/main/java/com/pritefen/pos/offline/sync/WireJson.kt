/*
 * Parses strict JSON into Kotlin values: objects become Map<String, Any?>, arrays become List,
 * integers become Long, and true, false and null become their Kotlin values. One Parser shares the
 * cursor `at`, which every reader advances, and value picks a reader from the next non-whitespace
 * character. Any violation throws, mostly IllegalArgumentException from require.
 */
package com.pritefen.pos.offline.sync

internal object WireJson {
    fun parse(text: String) = Parser(text).parse()
    private class Parser(private val text: String) {
        var at = 0

        // Only whitespace may follow the single top-level value, so "1 2" or "1.5" fails here
        // because fractions are never consumed.
        fun parse(): Any? = value(0).also {
            whitespace()
            require(at == text.length)
        }

        fun whitespace() {
            while (at < text.length && text[at] in " \r\n\t") at++
        }

        fun value(depth: Int): Any? {
            // The top value is at depth 0 and each container adds 1, so a value inside more than
            // 24 nested containers is rejected.
            require(depth <= 24)
            whitespace()
            require(at < text.length)
            return when (text[at]) {
                '{' -> map(depth)
                '[' -> list(depth)
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> {
                    val start = at
                    if (text[at] == '-') at++
                    require(at < text.length && text[at] in '0'..'9')
                    // A leading "0" is taken alone, so "012" leaves "12" unread and a later check
                    // fails.
                    if (text[at] == '0') at++
                    else while (at < text.length && text[at] in '0'..'9') at++
                    val result = text.substring(start, at)
                    require(result != "-0")
                    // Integers outside the Long range, such as 9223372036854775808, throw
                    // NumberFormatException.
                    result.toLong()
                }
            }
        }

        fun <T> literal(word: String, result: T): T {
            // regionMatches is false when the word runs past the end, so a truncated "tru" fails.
            require(text.regionMatches(at, word, 0, word.length))
            at += word.length
            return result
        }

        fun map(depth: Int): Map<String, Any?> {
            take('{')
            whitespace()
            val result = mutableMapOf<String, Any?>()
            // A trailing comma, as in {"a":1,}, fails because string() then requires a quote.
            if (take('}')) return result
            do {
                whitespace()
                val key = string()
                // Duplicate keys are rejected, not overwritten.
                require(key !in result)
                whitespace()
                require(take(':'))
                result[key] = value(depth + 1)
                whitespace()
            } while (take(','))
            require(take('}'))
            return result
        }

        fun list(depth: Int): List<Any?> {
            take('[')
            whitespace()
            val result = mutableListOf<Any?>()
            if (take(']')) return result
            do {
                // The check runs before each element is added, so 4000 elements pass and the
                // 4001st fails.
                require(result.size < 4000)
                result += value(depth + 1)
                whitespace()
            } while (take(','))
            require(take(']'))
            return result
        }

        fun take(value: Char): Boolean {
            if (at < text.length && text[at] == value) {
                at++
                return true
            }
            return false
        }

        fun string(): String {
            require(take('"'))
            val output = StringBuilder()
            // The sequence yields characters while advancing `at`, and any stops at the closing
            // quote. If the text ends first, any returns false and require rejects the
            // unterminated string.
            require(generateSequence { if (at < text.length) text[at++] else null }.any { char ->
                when (char) {
                    '"' -> return@any true
                    '\\' -> {
                        require(at < text.length)
                        when (val escaped = text[at++]) {
                            '"', '\\', '/' -> output.append(escaped)
                            'b' -> output.append('\b')
                            'f' -> output.append('\u000C')
                            'n' -> output.append('\n')
                            'r' -> output.append('\r')
                            't' -> output.append('\t')
                            'u' -> {
                                require(at + 4 <= text.length)
                                val code = text.substring(at, at + 4)
                                require(code.all { it in "0123456789abcdefABCDEF" })
                                at += 4
                                output.append(code.toInt(16).toChar())
                            }
                            else -> error("INVALID_JSON_ESCAPE")
                        }
                    }
                    else -> {
                        // Raw control characters below 0x20 must be escaped.
                        require(char.code >= 0x20)
                        output.append(char)
                    }
                }
                false
            })
            // A UTF-8 round trip rejects unpaired surrogates.
            return output.toString().also {
                require(String(it.toByteArray(Charsets.UTF_8), Charsets.UTF_8) == it)
            }
        }
    }
}
