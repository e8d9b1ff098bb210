/*
 * Menu entry with per-language names; each lookup falls back to zh-CN when the requested text is
 * missing or blank, and throws if zh-CN is absent.
 */
package com.pritefen.pos.offline.sync

data class MenuItem(
    val id: String,
    val categoryId: String,
    val categoryNames: Map<String, String>,
    val names: Map<String, String>,
    val prices: Map<String, Long?>,
    val offlineCashEligible: Boolean,
) {
    fun name(language: String): String =
        names[language]?.takeIf { it.isNotBlank() } ?: names.getValue("zh-CN")

    fun category(language: String): String =
        categoryNames[language]?.takeIf { it.isNotBlank() } ?: categoryNames.getValue("zh-CN")
}
