/*
 * Validates and chooses localized dish names. parse treats null as no names, and otherwise
 * requires known locale keys and short strings without control characters, which it returns
 * trimmed. display prefers the requested locale, then the server name, then the first non-blank
 * name in fallback order.
 */
package com.pritefen.pos.offline.store

object NativeDishNames {
    val locales = setOf("zh-CN", "en", "km", "th", "ko", "ja", "vi", "lo", "my")
    private val fallback = listOf("en", "zh-CN", "km", "th", "ko", "ja", "vi", "lo", "my")

    /**
     * For example, "zh" becomes "zh-CN" and an unknown value such as "fr" becomes "en".
     */
    fun locale(value: String): String = if (value == "zh") "zh-CN" else if (value in locales) value else "en"

    fun parse(value: Any?): Map<String, String> {
        if (value == null) return emptyMap()
        val names = nativeObject(value)
        require(names.size <= locales.size && names.keys.all { it in locales })
        return names.mapValues { (_, raw) ->
            val text = raw as? String
            // The 160-character limit applies before trimming.
            require(text != null && text.length <= 160 && text.none { it < ' ' })
            text.trim()
        }
    }

    fun display(serverName: String, names: Map<String, String>, language: String): String {
        val selected = names[locale(language)]?.takeIf { it.isNotBlank() }
        if (selected != null) return selected
        if (serverName.isNotBlank()) return serverName
        return fallback.firstNotNullOfOrNull { key -> names[key]?.takeIf { it.isNotBlank() } }.orEmpty()
    }
}
