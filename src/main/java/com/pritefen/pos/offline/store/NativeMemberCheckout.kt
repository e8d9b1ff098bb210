/*
 * Describes a wallet debit of one order's total from a member balance, checked on construction
 * against the member's currency and balance. It produces the context map and the single-tender
 * payload for that debit. requireCurrent checks it against the live scope, the order state,
 * connectivity and capability. original rebuilds a checkout from a delivery-locked "member"
 * operation after matching the member code given by originalMemberCode. requireOriginal then
 * confirms that the operation's order fields and payload match the rebuilt checkout.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.domain.Currency

class NativeMemberCheckout(
    val scope: NativeScope,
    val member: NativeMember,
    val orderId: Long,
    val tableId: Long,
    val revision: String,
    val amountMinor: Long,
    val currency: Currency,
) {
    init {
        require(orderId > 0 && tableId > 0 && revision.matches(Regex("[a-f0-9]{64}")) && amountMinor in 1..999_999_999_999)
        // A currency mismatch also fails with the NATIVE_MEMBER_BALANCE message. Spending the
        // whole balance is allowed: 5000 against 5000 passes.
        require(currency == member.currency && member.balanceMinor >= amountMinor) { "NATIVE_MEMBER_BALANCE" }
        // KHR amounts must be multiples of 100 minor units: 12_300 passes and 12_350 fails.
        require(currency != Currency.KHR || amountMinor % 100 == 0L)
    }

    fun context(): Map<String, Any?> = mapOf(
        "operation" to "pos_wallet_debit",
        "resourceId" to orderId,
        "amountMinor" to amountMinor,
        "currency" to currency.name,
    )

    fun payload(): Map<String, Any?> = mapOf("tenders" to listOf(mapOf(
        "method" to "member",
        "memberCode" to member.code,
        "currency" to currency.name,
        "amountMinor" to amountMinor,
    )))
    fun requireCurrent(current: NativeScope?, order: NativeOrder, online: Boolean, capability: Boolean) {
        // Permission failures report NATIVE_MEMBER_NOT_ALLOWED. Any drift since construction, such
        // as a new revision or a changed total, reports NATIVE_MEMBER_ORDER_CHANGED.
        check(online && current == scope && capability && order.raw["memberCheckoutAllowed"] == true && order.status in setOf("open", "sent")) { "NATIVE_MEMBER_NOT_ALLOWED" }
        check(order.id == orderId && order.tableId == tableId && order.revision == revision && order.totalMinor == amountMinor && order.currency == currency) { "NATIVE_MEMBER_ORDER_CHANGED" }
    }

    internal fun requireOriginal(operation: NativeOperation) {
        check(operation.command == "member" && operation.scopeKey == scope.key && operation.deliveryLocked)
        val body = NativeJson.parse(operation.json).nativeObject()
        check(body.nativeLong("orderId") == orderId && body.nativeLong("tableId") == tableId && body["expectedRevision"] == revision)
        // The comparison is on encoded text, so the stored payload must match the freshly built
        // one field for field after encoding.
        check(NativeJson.encode(body["payload"]) == NativeJson.encode(payload())) { "NATIVE_MEMBER_ORDER_CHANGED" }
    }

    companion object {
        internal fun original(scope: NativeScope, member: NativeMember, operation: NativeOperation): NativeMemberCheckout {
            // This check fails before any amount is parsed if the supplied member is not the one
            // named in the queued tender.
            check(member.code == originalMemberCode(operation)) { "NATIVE_MEMBER_ORDER_CHANGED" }
            val root = NativeJson.parse(operation.json).nativeObject()
            // single() throws unless there is exactly one tender.
            val tender = root["payload"].nativeObject().nativeList("tenders").single().nativeObject()
            return NativeMemberCheckout(
                scope, member, root.nativeLong("orderId"), root.nativeLong("tableId"), root.nativeText("expectedRevision"),
                tender.nativeLong("amountMinor"), Currency.valueOf(tender.nativeText("currency"))).also { it.requireOriginal(operation) }
        }

        internal fun originalMemberCode(operation: NativeOperation): String {
            check(operation.command == "member" && operation.deliveryLocked)
            val tender = NativeJson.parse(operation.json).nativeObject()["payload"].nativeObject()
                .nativeList("tenders").single().nativeObject()
            // Requiring the exact key set rejects a tender with any extra or missing field.
            check(tender.keys == setOf("method", "memberCode", "currency", "amountMinor") && tender["method"] == "member")
            return NativeMember.code(tender.nativeText("memberCode"))
        }
    }
}
