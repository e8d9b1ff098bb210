/*
 * Parses a raw bootstrap map into a checked snapshot of the store, employee, currency, capability
 * flags and menu for one expected scope. Any mismatch in protocol, scope, scale or range fails a
 * require. Parsing reads the store, user, capabilities and menu in that order, building prices,
 * modifier groups and dishes. It then checks that dish ids are distinct and builds the optional
 * secondary currency. The resulting object indexes dishes by id and answers capability checks.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.domain.Currency

data class NativeBootstrap(
    val scope: NativeScope,
    val storeName: String,
    val employeeName: String,
    val currency: Currency,
    val capabilities: Map<String, Boolean>,
    val dishes: List<NativeDish>,
    val secondary: NativeSecondaryCurrency? = null,
    ) {
    /**
     * When the object is built through parse, dish ids are distinct, so associateBy drops no dish.
     */
    val dishesById: Map<Long, NativeDish> = dishes.associateBy { it.id }
    /**
     * A missing key and a value other than true both count as not allowed.
     */
    fun allowed(key: String) = capabilities[key] == true

    companion object {
        fun parse(raw: Map<String, Any?>, expected: NativeScope): NativeBootstrap {
            require(nativeLong(raw, "protocolVersion") == 1L)
            val store = nativeObject(raw["store"])
            val user = nativeObject(raw["user"])
            // The store and the user must both belong to the expected store, and the user must be
            // the expected employee, or parsing throws IllegalArgumentException.
            require(id(store, "id") == expected.storeId && id(user, "storeId") == expected.storeId && id(user, "id") == expected.employeeId)
            require(nativeLong(store, "amountScale") == 100L)
            val currency = Currency.valueOf(nativeText(store, "currency"))
            val cap = nativeObject(raw["capabilities"])
            // The six listed keys are read through flag, while viewClosedOrders and memberPayment
            // are false unless they are present and exactly true.
            val capabilities = listOf("createOrder", "replaceOrder", "sendKitchen", "cashCheckout", "voidOrder", "clearTable")
                .associateWith { flag(cap, it) } +
                ("viewClosedOrders" to (cap["viewClosedOrders"] == true)) +
                ("memberPayment" to (cap["memberPayment"] == true))
            require(nativeLong(cap, "quantityDecimalScale") == 3L)
            val dishes = nativeList(nativeObject(raw["menu"]), "items").also { require(it.size <= 10_000) }.map { item ->
                val dish = nativeObject(item)
                val prices = nativeList(dish, "priceOptions").map {
                    val price = nativeObject(it)
                    val level = id(price, "priceLevel").also { v -> require(v <= 5) }
                    NativePrice(level, nativeText(price, "label"), minor(price, "priceMinor"))
                }.ifEmpty { listOf(NativePrice(1, nativeText(dish, "name"), minor(dish, "priceMinor"))) }
                val groups = nativeList(dish, "modifierGroups").map {
                    val group = nativeObject(it)
                    val min = nativeLong(group, "minSelections").toInt()
                    // Without an explicit maximum, every option may be selected.
                    val max = group["maxSelections"]?.let { nativeLong(group, "maxSelections").toInt() } ?: nativeList(group, "options").size
                    // For example, min 1 with three options and no maxSelections gives max 3,
                    // while min 2 with maxSelections 1 fails.
                    require(min in 0..100 && max in min..100)
                    NativeModifierGroup(
                        id(group, "id"),
                        nativeText(group, "name"),
                        min,
                        max,
                        nativeList(group, "options").map { option ->
                            val modifier = nativeObject(option)
                            NativeModifier(id(modifier, "id"), nativeText(modifier, "name"), minor(modifier, "priceMinor"), flag(modifier, "isAvailable"))
                        },
                    )
                }
                val available = flag(dish, "isAvailable")
                val sellable = flag(dish, "sellable")
                require(!sellable || prices.isNotEmpty())
                NativeDish(
                    id(dish, "id"),
                    nativeText(dish, "name"),
                    nativeLong(dish, "categoryId").also { require(it >= 0) },
                    dish["categoryName"] as? String ?: "",
                    minor(dish, "priceMinor"),
                    available,
                    sellable,
                    prices,
                    groups,
                    dish["imageUrl"] as? String,
                    NativeDishNames.parse(dish["names"]),
                )
            }
            // One duplicated dish id rejects the whole bootstrap.
            require(dishes.map(NativeDish::id).distinct().size == dishes.size)
            // The exchange rate is read only when showSecondaryCurrency is exactly true; otherwise
            // secondary stays null.
            val secondary = if (store["showSecondaryCurrency"] == true) NativeSecondaryCurrency.parse(currency, store["exchangeRate"]) else null
            // The stored scope is the expected one passed in, which the id checks above matched
            // against the raw store and user.
            return NativeBootstrap(expected, nativeText(store, "name"), nativeText(user, "name"), currency, capabilities, dishes, secondary)
        }
    }
}
