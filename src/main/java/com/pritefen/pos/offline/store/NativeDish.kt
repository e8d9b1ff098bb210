/*
 * Holds one menu dish with its prices, modifier groups and localized names. It builds an
 * order-line map from a chosen price, modifiers and note, after checking each of them against the
 * dish.
 */
package com.pritefen.pos.offline.store

data class NativeDish(
    val id: Long,
    val name: String,
    val categoryId: Long,
    val categoryName: String,
    val priceMinor: Long,
    val available: Boolean,
    val sellable: Boolean,
    val prices: List<NativePrice>,
    val groups: List<NativeModifierGroup>,
    val imageUrl: String?,
    val names: Map<String, String> =emptyMap(),
) {
    fun displayName(locale: String): String =NativeDishNames.display(name, names, locale)
    fun line(price: NativePrice, selected: List<NativeModifier>, note: String): Map<String, Any?> {
        // Any failed require throws IllegalArgumentException; the note may be at most 200
        // characters.
        require(price in prices &&available &&sellable &&note.length <=200)
        // Each group's pick count must lie within minimum..maximum inclusive, e.g. minimum 1 and
        // maximum 2 rejects zero or three picks.
        groups.forEach {group ->
            val count =selected.count { it in group.options }
            require(count <=group.maximum &&group.minimum <=count)
        }

        require(
            selected.distinctBy { it.id }.size ==selected.size &&
                selected.all { selectedValue ->
                    selectedValue.available && groups.any { selectedValue in it.options }
                },
        )

        return mapOf(
            "menuItemId" to id,
            "quantity" to "1",
            "priceLevel" to price.level,
            "modifiers" to selected.map {
                // single throws if a modifier belongs to more than one group; the earlier check
                // ensures it belongs to at least one.
                mapOf(
                    "modifierGroupId" to groups.single { group -> it in group.options }.id,
                    "optionItemId" to it.id,
                )
            },
            "lineNote" to note,
        )
    }
}
