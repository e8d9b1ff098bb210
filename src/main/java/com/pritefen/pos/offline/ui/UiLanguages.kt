/*
 * Lists the UI language codes with display labels in matching index order.
 */
package com.pritefen.pos.offline.ui

object UiLanguages {
    val codes = listOf("zh", "en", "km", "th", "ko", "ja", "vi", "lo", "my")
    val labels = arrayOf("中文", "English", "ភាសាខ្មែរ", "ไทย", "한국어", "日本語", "Tiếng Việt", "ລາວ", "မြန်မာ")

    /**
     * The code "zh" and any unlisted code map to "zh-CN". Every other code passes through
     * unchanged.
     */
    fun webLocale(code: String): String = if (code == "zh" || code !in codes) "zh-CN" else code
}
