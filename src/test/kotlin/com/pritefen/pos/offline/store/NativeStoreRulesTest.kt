/*
 * Unit tests for the rules behind store mode, checked without a device or server. NativeOperation
 * is prepared from a scope and a command map, moved through states by HTTP results, and may only
 * be re-sent while its delivery is uncertain. NativeAck must echo that same operation and scope
 * back, with an order and table that fit the command. The tests also cover NativeDraft quantity
 * arithmetic and its persist and restore round trip, NativeServerConfig address parsing and
 * endpoint building, and NativeJson's parse limits and its canonical encoding for SHA-256.
 */
package com.pritefen.pos.offline.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules store mode rests on: operation states, acknowledgements, draft quantities, server addresses, JSON limits. */
class NativeStoreRulesTest {
    /**
     * Store 7 and user 21. The ack fixture echoes these ids, and the tests build scopes with user
     * 22 to get a mismatch.
     */
    private val scope = NativeScope(7, 21, "http://127.0.0.1:8086/api")
    /**
     * 64 lowercase hex characters, the length of a SHA-256 hex digest, used as the server revision
     * of the order and table.
     */
    private val rev = "a".repeat(64)

    /**
     * Passes when the block throws anything at all, so these checks do not pin down which refusal
     * was raised.
     */
    private fun fails(block: () -> Any?) = assertTrue("expected a refusal", runCatching(block).isFailure)

    /**
     * Order 5 and table 11 by default. Every command except create carries the expected revision,
     * and create gets none.
     */
    private fun operation(action: String, payload: Map<String, Any?> = emptyMap(), orderId: Long? = 5) =
        NativeOperation.prepare(scope, action, mapOf("orderId" to orderId, "tableId" to 11L, "expectedRevision" to rev.takeIf { action != "create" }, "payload" to payload))

    /**
     * One-line order whose unit price and line total both equal the order total. kitchenSent is
     * true only for status "sent".
     */
    private fun order(status: String, total: Long = 500) = mapOf(
        "id" to 5L, "orderNo" to "20260101-0001", "tableId" to 11L, "status" to status, "revision" to rev, "currency" to "USD",
        "amountScale" to 100L, "totalMinor" to total, "editable" to false, "sendAllowed" to false, "cashCheckoutAllowed" to false,
        "voidAllowed" to false, "kitchenSent" to (status == "sent"),
        "lines" to listOf(mapOf("id" to 1L, "menuItemId" to 201L, "name" to "Fried rice", "quantity" to "1", "unitMinor" to total, "lineTotalMinor" to total, "lineNote" to "")),
    )

    private fun table(status: String, orders: List<Map<String, Any?>> = emptyList()) =
        mapOf("id" to 11L, "tableCode" to "A1", "seats" to 4L, "status" to status, "revision" to rev, "orders" to orders)

    /**
     * Echoes everything the operation fixes: its id, its payload hash and its command, with store
     * 7 and user 21. The extra pairs are added last, so they replace these fields or add new ones.
     */
    private fun ack(op: NativeOperation, vararg extra: Pair<String, Any?>) = mapOf(
        "ok" to true, "protocolVersion" to 1L, "operationId" to op.operationId, "storeId" to 7L, "userId" to 21L,
        "requestSha256" to op.payloadSha256, "action" to op.command, "duplicate" to false,
    ) + extra

    @Test
    fun operationStateAfterEachHttpResult() {
        // A freshly prepared operation starts as PREPARED. Each afterHttp call below returns a new
        // state and leaves `prepared` unchanged.
        val prepared = operation("send")
        assertEquals("PREPARED", prepared.state)
        // Payment-required (402) is treated like an auth failure, not as a rejection.
        listOf(401, 402, 403).forEach { assertEquals("AUTH_REQUIRED", prepared.afterHttp(it).state) }
        // Only the 409 codes listed in ROLLED_BACK_CONFLICTS count as definite conflicts.
        NativeOperation.ROLLED_BACK_CONFLICTS.forEach { assertEquals("CONFLICT", prepared.afterHttp(409, it).state) }
        // A 409 saying the operation id was reused stays UNCERTAIN, because the server may already
        // hold the first delivery.
        assertEquals("UNCERTAIN", prepared.afterHttp(409, "NATIVE_POS_OPERATION_REUSED").state)
        assertEquals("REJECTED", prepared.afterHttp(422, "NATIVE_POS_VALIDATION").state)
        // No response, a timeout, rate limiting and server errors all leave the outcome unknown.
        listOf(null, 408, 429, 500, 503).forEach { assertEquals("UNCERTAIN", prepared.afterHttp(it).state) }
        val uncertain = prepared.afterHttp(null)
        // Once the state is UNCERTAIN, a later 422 does not settle it as REJECTED. An auth failure
        // still moves it to AUTH_REQUIRED.
        assertEquals("UNCERTAIN", uncertain.afterHttp(422).state)
        assertEquals("AUTH_REQUIRED", uncertain.afterHttp(401).state)
        // A retry sends the same bytes, only for the same scope and only while delivery is locked.
        assertTrue(uncertain.transportEnvelope(scope).contains(NativeJson.encode(prepared.json)))
        // Same store, but user 22 instead of 21, so the envelope is refused.
        fails { uncertain.transportEnvelope(NativeScope(7, 22, scope.serverBase)) }
        // A CONFLICT result is final, so no transport envelope can be built for it.
        fails { prepared.afterHttp(409, "NATIVE_POS_REVISION_CONFLICT").transportEnvelope(scope) }
        // The body cannot override the identity fields, and each command's shape is checked.
        val forged = NativeOperation.prepare(scope, "create", mapOf("tableId" to 11L, "payload" to emptyMap<String, Any?>(), "userId" to 99L, "orderId" to null, "expectedRevision" to null))
        assertEquals(21L, nativeLong(nativeObject(NativeJson.parse(forged.json)), "userId"))
        // create must not name an existing order.
        fails { NativeOperation.prepare(scope, "create", mapOf("orderId" to 5L, "tableId" to 11L, "expectedRevision" to null, "payload" to emptyMap<String, Any?>())) }
        // send without an expected revision is refused.
        fails { NativeOperation.prepare(scope, "send", mapOf("orderId" to 5L, "tableId" to 11L, "expectedRevision" to null, "payload" to emptyMap<String, Any?>())) }
        // Commands outside the known set are refused.
        fails { NativeOperation.prepare(scope, "refund", mapOf("orderId" to 5L, "tableId" to 11L, "expectedRevision" to rev, "payload" to emptyMap<String, Any?>())) }
        // A member command whose tenders carry a paymentPin is refused when it is prepared.
        fails { operation("member", mapOf("tenders" to listOf(mapOf("paymentPin" to "1234")))) }
    }

    @Test
    fun acknowledgementMustMatchItsOperation() {
        // A cash payment of 2000 minor units against the fixture total of 500.
        val tender = mapOf("tenders" to listOf(mapOf("method" to "cash", "currency" to "USD", "amountMinor" to 2000L)))
        val cash = operation("cash", tender)
        val settlement = mapOf("currency" to "USD", "totalMinor" to 500L, "receivedMinor" to 2000L, "changeMinor" to 1500L)
        val good = ack(cash, "order" to order("completed"), "table" to table("awaiting_clear"), "settlement" to settlement)
        // Returns the parsed order, here id 5.
        assertEquals(5L, NativeAck.validate(cash, scope, good)!!.id)
        // Each entry breaks one thing. A fresh operation id, ok false, a null duplicate flag,
        // another user, another hash, another action, a missing table, table 12 instead of 11, an
        // order still open after cash, wrong change, another currency, and an unknown extra key.
        // Every one must be refused.
        listOf(
            good + ("operationId" to operation("cash", tender).operationId), good + ("ok" to false), good + ("duplicate" to null),
            good + ("userId" to 22L), good + ("requestSha256" to rev), good + ("action" to "void"), good - "table",
            good + ("table" to table("awaiting_clear") + ("id" to 12L)), good + ("order" to order("open")),
            good + ("settlement" to settlement + ("changeMinor" to 1400L)), good + ("settlement" to settlement + ("currency" to "KHR")),
            good + ("memberCredentials" to emptyMap<String, Any?>()),
        ).forEach { bad -> fails { NativeAck.validate(cash, scope, bad) } }
        // A valid ack is still refused when checked against a different user's scope.
        fails { NativeAck.validate(cash, NativeScope(7, 22, scope.serverBase), good) }
        val send = operation("send")
        // After send, the order must be "sent" and the table "dining".
        NativeAck.validate(send, scope, ack(send, "order" to order("sent"), "table" to table("dining")))
        fails { NativeAck.validate(send, scope, ack(send, "order" to order("open"), "table" to table("dining"))) }
        val void = operation("void", mapOf("reason" to "guest left"))
        // A void that reports a completed order is refused.
        fails { NativeAck.validate(void, scope, ack(void, "order" to order("completed"), "table" to table("awaiting_clear"))) }
        val clear = operation("clear", orderId = null)
        // clear carries no order, so validation returns null once the table is idle.
        assertNull(NativeAck.validate(clear, scope, ack(clear, "table" to table("idle"))))
        fails { NativeAck.validate(clear, scope, ack(clear, "table" to table("dining"))) }
        // A clear ack that also carries an order is refused.
        fails { NativeAck.validate(clear, scope, ack(clear, "table" to table("idle"), "order" to order("open"))) }
        val create = operation("create", orderId = null)
        // For create, the new order's id comes from the ack, since the operation had none.
        assertEquals(5L, NativeAck.validate(create, scope, ack(create, "order" to order("open"), "table" to table("dining")))!!.id)
    }

    @Test
    fun draftQuantityRules() {
        // Accepted quantities are positive decimals with at most three decimal places and at most
        // 999.
        listOf("1", "12.5", "0.001", "999").forEach { NativeDraft.quantity(it) }
        // Refused: zero in any form, above 999, four decimal places, a sign, exponent notation,
        // empty text and surrounding whitespace.
        listOf("0", "0.000", "1000", "999.5", "1.2345", "-1", "1e2", "", " 1").forEach { fails { NativeDraft.quantity(it) } }
        fun line(quantity: String) = mapOf("menuItemId" to 201L, "quantity" to quantity)
        val draft = NativeDraft(11, 5, rev, mapOf("lines" to listOf(line("1"), line("1.500"))), 1, true, false)
        // 1.500 + 1 = 2.5. The result is written without trailing zeros.
        assertEquals("2.5", draft.changeQuantity(1, 1).lines[1]["quantity"])
        assertEquals(1, draft.changeQuantity(1, -1).changeQuantity(1, -1).lines.size)
        assertTrue(draft.changeQuantity(0, 1).dirty)
        // A line already sent to the kitchen only goes up; a step is one unit; 999 is the most.
        assertEquals("KITCHEN_RETURN_REQUIRED", runCatching { draft.changeQuantity(0, -1) }.exceptionOrNull()?.message)
        // Steps other than ±1 are refused.
        fails { draft.changeQuantity(0, 2) }
        // Index 2 is past the two lines.
        fails { draft.changeQuantity(2, 1) }
        // 999 + 1 would exceed the maximum.
        fails { draft.copy(payload = mapOf("lines" to listOf(line("999")))).changeQuantity(0, 1) }
        // With no order and an original line count of 0, nothing is kitchen-locked, so 1.5 can go
        // down to 0.5.
        assertEquals("0.5", NativeDraft(11, null, null, mapOf("lines" to listOf(line("1.5"))), 0, false, false).changeQuantity(0, -1).lines[0]["quantity"])
        // New lines follow the same quantity rule, and 0 is refused.
        fails { draft.add(line("0")) }
        fails { draft.add(mapOf("menuItemId" to 0L, "quantity" to "1")) }
        // With 200 lines already present, a 201st is refused.
        fails { draft.copy(payload = mapOf("lines" to List(200) { line("1") })).add(line("1")) }
        // Notes longer than 500 characters are cut to 500, not refused.
        assertEquals(500, draft.note("n".repeat(600)).payload["note"].toString().length)
        // Round trip through persisted form. The changed line becomes "2" while the untouched line
        // keeps its text "1.500".
        val restored = NativeDraft.restore(draft.changeQuantity(0, 1).persisted(scope))
        assertEquals(listOf("2", "1.500"), restored.lines.map { it["quantity"] })
        assertTrue(restored.dirty && restored.kitchenSent && restored.originalLineCount == 1 && restored.revision == rev)
    }

    @Test
    fun serverAddressRules() {
        // Host is lowercased, a trailing slash is dropped, an existing /api is kept, an explicit
        // port stays, and any other allowed path gets /api appended.
        mapOf(
            "http://127.0.0.1:8086" to "http://127.0.0.1:8086/api", "https://Pos.Example.com/" to "https://pos.example.com/api",
            "http://192.168.1.20/api" to "http://192.168.1.20/api", "http://10.0.0.5:80" to "http://10.0.0.5:80/api",
            "http://172.16.0.1" to "http://172.16.0.1/api", "https://pos.example/native-pos-test" to "https://pos.example/native-pos-test/api",
        ).forEach { (typed, base) -> assertEquals(base, NativeServerConfig.parse(typed).apiBase) }
        listOf("http://pos.example.com", "http://8.8.8.8", "http://172.32.0.1", "http://192.169.0.1").forEach {
            assertEquals("NATIVE_HTTP_REQUIRES_LAN", runCatching { NativeServerConfig.parse(it) }.exceptionOrNull()?.message)
        }
        // Each must fail with exactly NATIVE_INVALID_SERVER, not with the LAN error. The input is
        // passed as the assertion message so a failure names the case.
        listOf("not a url", "ftp://pos.example", "https://user@pos.example", "https://pos.example/other", "https://pos.example?a=1",
            "https://pos.example#top", "http://999.1.1.1", "http://1.2.3", "https://pos_example.com", "https://pos.example:0", "https://pos%2eexample", "https://" + "a".repeat(240),
        ).forEach { assertEquals(it, "NATIVE_INVALID_SERVER", runCatching { NativeServerConfig.parse(it) }.exceptionOrNull()?.message) }
        val server = NativeServerConfig.parse("http://127.0.0.1:8086")
        // The endpoint path is appended to apiBase, and the locale becomes a query parameter.
        assertEquals("http://127.0.0.1:8086/api/native-pos/orders/12?locale=km", server.endpoint("/native-pos/orders/12", "km").toString())
        assertEquals("http://127.0.0.1:8086/api/members/lookup?code=M1001", server.endpoint("/members/lookup", memberCode = "M1001").toString())
        // Order id 0 is refused.
        fails { server.endpoint("/native-pos/orders/0") }
        // Paths outside the allowed set are refused.
        fails { server.endpoint("/admin") }
        // Locale "fr" is refused.
        fails { server.endpoint("/session", "fr") }
        fails { server.verify(java.net.URI("http://127.0.0.2:8086/api/session")) }
        // address is the origin alone, without the /api suffix.
        assertEquals("http://127.0.0.1:8086", server.address)
    }

    @Test
    fun jsonLimitsAndCanonicalForm() {
        // Numbers parse to BigDecimal, and whitespace around the document is allowed.
        assertEquals(mapOf("a" to listOf(java.math.BigDecimal("0.25"), true, null)), NativeJson.parse(" {\"a\":[0.25,true,null]} "))
        NativeJson.parse("[".repeat(32) + "]".repeat(32))
        listOf(
            "[".repeat(34) + "]".repeat(34), "{\"a\":1,\"a\":2}", "{} x", "01", "1e19", "1." , "-", "\"a\u0001\"", "\"\\ud800\"", "\"\\x\"",
            "[" + "1,".repeat(10_000) + "1]", "\"" + "a".repeat(32_769) + "\"", "1" + "0".repeat(30), "tru", "{\"a\" 1}",
        ).forEach { fails { NativeJson.parse(it) } }
        // Just over 4 MiB of input is refused even though almost all of it is whitespace.
        fails { NativeJson.parse(" ".repeat(4 * 1024 * 1024) + "1") }
        assertEquals(java.math.BigDecimal("1E+18"), NativeJson.parse("1e18"))
        val encoded = NativeJson.encode(mapOf("b" to 1, "a" to listOf("x\n\"", null), "c" to java.math.BigDecimal("2.50")))
        // Keys are sorted, newline and quote are escaped, and 2.50 is written as 2.5.
        assertEquals("{\"a\":[\"x\\n\\\"\",null],\"b\":1,\"c\":2.5}", encoded)
        // Insertion order, Int versus Long and 2.5 versus 2.50 do not change the hash, so both
        // sides agree on the bytes being hashed.
        assertEquals(NativeJson.sha256(encoded), NativeJson.sha256(NativeJson.encode(linkedMapOf("c" to java.math.BigDecimal("2.5"), "a" to listOf("x\n\"", null), "b" to 1L))))
        fails { NativeJson.encode("\ud800") }
        fails { NativeJson.encode(1.5) }
        fails { NativeJson.encode(mapOf(1 to 2)) }
    }
}
