/*
 * Validates the data map acknowledging a native operation before it is accepted. It rejects any
 * map carrying a member credential secret, lets operation.verifyAck check it against the scope,
 * and parses the order and table. It then compares them with the operation's own JSON (tableId,
 * orderId and the payload tenders) according to the command. Any mismatch throws
 * IllegalStateException, and the parsed order is returned, which is null only for clear.
 */
package com.pritefen.pos.offline.store

internal object NativeAck {
    fun validate(
        operation: NativeOperation,
        scope: NativeScope,
        data: Map<String, Any?>,
    ): NativeOrder? {
        check(!NativeMemberCredentials.containsSecret(data)) { "NATIVE_ACK_CREDENTIAL_REJECTED" }
        operation.verifyAck(scope, data)
        val order = data["order"]?.let { NativeOrder.parse(nativeObject(it)) }
        val table = data["table"]?.let { NativeTable.parse(nativeObject(it)) }
        val operationJson = nativeObject(NativeJson.parse(operation.json))
        // Every command, clear included, must return the table named by the operation's tableId.
        check(table != null && table.id == nativeLong(operationJson, "tableId")) {
            "NATIVE_INCOMPLETE_ACK"
        }
        if (operation.command == "clear") {
            // Clearing must leave no order and an idle table with no orders, so null is returned.
            check(order == null && table.status == "idle" && table.orders.isEmpty())
            return order
        }
        check(order != null && order.tableId == nativeLong(operationJson, "tableId"))
        // A create has no orderId in its JSON yet, so only later commands are matched by id.
        if (operation.command != "create") {
            check(order.id == nativeLong(operationJson, "orderId"))
        }
        if (operation.command == "send") {
            check(order.kitchenSent && order.status == "sent" && order.lines.isNotEmpty())
        }
        if (operation.command == "void") check(order.status == "voided")
        if (operation.command == "cash") {
            val settlement = nativeObject(data["settlement"])
            check(
                order.status == "completed" &&
                    settlement["currency"] == order.currency.name &&
                    nativeLong(settlement, "totalMinor") == order.totalMinor
            )
            // single() throws unless the payload has exactly one tender. For example, a total of
            // 1250 paid with a 2000 tender must report receivedMinor 2000 and changeMinor 750.
            val tender = nativeObject(nativeList(nativeObject(operationJson["payload"]), "tenders").single())
            val received = nativeLong(tender, "amountMinor")
            check(
                nativeLong(settlement, "receivedMinor") == received &&
                    nativeLong(settlement, "changeMinor") == received - order.totalMinor
            )
        }
        if (operation.command == "member") {
            val settlement = nativeObject(data["settlement"])
            val tender = nativeObject(nativeList(nativeObject(operationJson["payload"]), "tenders").single())
            check(
                order.status == "completed" &&
                    settlement["currency"] == order.currency.name &&
                    nativeLong(settlement, "totalMinor") == order.totalMinor
            )
            // A member payment must be one member tender in the order's currency covering the
            // exact total, so no change is ever given.
            check(
                tender["method"] == "member" &&
                    tender["currency"] == order.currency.name &&
                    nativeLong(tender, "amountMinor") == order.totalMinor
            )
            check(
                nativeLong(settlement, "receivedMinor") == order.totalMinor &&
                    nativeLong(settlement, "changeMinor") == 0L
            )
        }
        return order
    }
}
