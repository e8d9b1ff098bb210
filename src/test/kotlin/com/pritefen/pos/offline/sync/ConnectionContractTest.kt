/*
 * Tests for ConnectionContract, which turns server JSON into typed replies and builds outgoing
 * upload batches. Fixtures build a valid map and let a lambda mutate one field, so each case
 * checks that a single deviation is refused. Pair and bootstrap replies must match exactly, with
 * fixed keys, formats and ranges, and bootstrap recomputes the menu hash. Ack replies are bounded
 * in size, and batch takes leading pending events up to a count limit and a byte limit.
 */
package com.pritefen.pos.offline.sync

import com.pritefen.pos.offline.data.OutboxEvent
import com.pritefen.pos.offline.domain.Currency
import com.pritefen.pos.offline.store.NativeJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConnectionContractTest {
    private val device = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val store = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    private val token = "ab".repeat(32)

    /**
     * Copies the base map, applies one change, then encodes it canonically.
     */
    private fun json(base: Map<String, Any?>, change: (MutableMap<String, Any?>) -> Unit) = NativeJson.encode(base.toMutableMap().also(change))

    /**
     * Any RuntimeException counts as a refusal.
     */
    private fun rejected(parse: () -> Any) = assertThrows(RuntimeException::class.java) { parse() }

    private fun pairReply(change: (MutableMap<String, Any?>) -> Unit = {}) = json(
        mapOf(
            "schemaVersion" to 1L, "deviceId" to device, "storeUuid" to store, "accessToken" to token,
            "expiresAt" to "2030-01-02T00:00:00Z", "serverTime" to "2030-01-01T00:00:00Z", "expectedNextSequence" to 3L,
        ),
        change,
    )

    @Test
    fun pairReplyIsTakenOnlyWhole() {
        // 2030-01-01T00:00:00Z is 1,893,456,000,000 ms. expiresAt is one day later, +86,400,000
        // ms.
        assertEquals(
            PairReply(RegisteredDevice(device, store), token, 1893542400000, 1893456000000, 3),
            ConnectionContract.pair(pairReply()),
        )
        // Refused: an unknown key, a missing key, schema 2, an uppercase token, an expiry equal to
        // server time, a millisecond timestamp form, an uppercase device id, sequence 0, and
        // sequence as a string.
        listOf<(MutableMap<String, Any?>) -> Unit>(
            { it["extra"] = true }, { it.remove("serverTime") }, { it["schemaVersion"] = 2L },
            { it["accessToken"] = token.uppercase() }, { it["expiresAt"] = it["serverTime"] },
            { it["expiresAt"] = "2030-01-02T00:00:00.000Z" }, { it["deviceId"] = device.uppercase() },
            { it["expectedNextSequence"] = 0L }, { it["expectedNextSequence"] = "3" },
        ).forEach { change -> rejected { ConnectionContract.pair(pairReply(change)) } }
    }

    private fun names(name: String) = mapOf("zh-CN" to name, "en" to name, "km" to name)

    /**
     * The KHR price is the USD price × 4000. A null USD price gives null for both.
     */
    private fun item(id: String, usd: Long? = 550, name: String = "Fish amok", eligible: Boolean = true) = mapOf(
        "id" to id, "categoryId" to "1", "categoryNames" to names("Mains"), "names" to names(name),
        "prices" to mapOf("USD" to usd, "KHR" to usd?.times(4000)), "offlineCashEligible" to eligible,
    )

    private fun snapshot(items: List<Any?>, hashed: List<Any?> = items, change: (MutableMap<String, Any?>) -> Unit = {}): String {
        // The menu hash covers the canonical JSON of amountScale and items. Passing a different
        // `hashed` list makes the stated hash disagree with the items.
        val hash = NativeJson.sha256(NativeJson.encode(mapOf("amountScale" to 100L, "items" to hashed)))
        return json(
            mapOf(
                "schemaVersion" to 1L, "deviceId" to device, "storeUuid" to store, "expiresAt" to "2030-01-02T00:00:00Z",
                "serverTime" to "2030-01-01T00:00:00Z", "lastReceivedSequence" to 2L, "expectedNextSequence" to 3L,
                "store" to mapOf("code" to "PP-01", "name" to "Riverside", "currency" to "KHR", "timezone" to "Asia/Phnom_Penh", "usdKhrRate" to "4100.5"),
                "capabilities" to mapOf("cashSnapshotV1" to true, "sharedTables" to false, "onlinePayments" to false, "refunds" to false),
                "menu" to mapOf("revision" to hash, "payloadSha256" to hash, "amountScale" to 100L, "items" to items),
            ),
            change,
        )
    }

    @Test
    fun bootstrapChecksStoreCapabilitiesMenuHashAndCounters() {
        val items = listOf(item("101"), item("102", usd = null, name = "Tea\tpot", eligible = false))
        val bootstrap = ConnectionContract.bootstrap(snapshot(items))
        assertEquals(Currency.KHR to "Riverside", bootstrap.currency to bootstrap.storeName)
        assertEquals(3L to 2L, bootstrap.expectedNextSequence to bootstrap.lastReceivedSequence)
        // 550 × 4000 = 2,200,000.
        assertEquals(mapOf("USD" to 550L, "KHR" to 2_200_000L), bootstrap.items[0].prices)
        assertEquals(mapOf("USD" to null, "KHR" to null), bootstrap.items[1].prices)

        // The hash was taken over a price of 551, but the items say 550.
        rejected { ConnectionContract.bootstrap(snapshot(items, hashed = listOf(item("101", usd = 551), items[1]))) }
        // Refused in turn: a duplicate id, a tab in an eligible item's name, a negative price, an
        // id with a leading zero, and 2001 items.
        rejected { ConnectionContract.bootstrap(snapshot(listOf(item("101"), item("101")))) }
        rejected { ConnectionContract.bootstrap(snapshot(listOf(item("101", name = "Tea\tpot")))) }
        rejected { ConnectionContract.bootstrap(snapshot(listOf(item("101", usd = -1)))) }
        rejected { ConnectionContract.bootstrap(snapshot(listOf(item("0101")))) }
        rejected { ConnectionContract.bootstrap(snapshot((1..2001).map { item("$it") })) }
        // Refused: lastReceivedSequence not below expectedNextSequence (3 and 3), an expiry before
        // server time, a changed timezone, a zero rate, sharedTables enabled, and amountScale
        // 1000.
        listOf<(MutableMap<String, Any?>) -> Unit>(
            { it["lastReceivedSequence"] = 3L }, { it["expiresAt"] = "2029-12-31T00:00:00Z" },
            { it["store"] = (it["store"] as Map<*, *>) + ("timezone" to "UTC") },
            { it["store"] = (it["store"] as Map<*, *>) + ("usdKhrRate" to "0") },
            { it["capabilities"] = (it["capabilities"] as Map<*, *>) + ("sharedTables" to true) },
            { it["menu"] = (it["menu"] as Map<*, *>) + ("amountScale" to 1000L) },
        ).forEach { change -> rejected { ConnectionContract.bootstrap(snapshot(items, change = change)) } }
    }

    /**
     * Receipt n has sequence n, cursor 10 + n, and an event id ending in n padded to 12 digits.
     */
    private fun ack(count: Int, change: (MutableMap<String, Any?>) -> Unit = {}) = NativeJson.encode(
        mapOf(
            "deviceId" to device, "storeUuid" to store,
            "receipts" to (1..count).map { index ->
                json(
                    mapOf(
                        "eventId" to "00000000-0000-4000-8000-%012d".format(index), "sequence" to index.toLong(),
                        "payloadSha256" to "c".repeat(64), "cursor" to 10L + index, "status" to "accepted",
                    ),
                    change,
                ).let(NativeJson::parse)
            },
        ),
    )

    @Test
    fun ackHoldsOneToTwentyFiveWellFormedReceipts() {
        // A "rejected" status is accepted by the parser. The last receipt has sequence 25 and
        // cursor 10 + 25 = 35.
        val reply = ConnectionContract.ack(ack(25) { it["status"] = "rejected" })
        assertEquals(25, reply.receipts.size)
        assertEquals(SyncReceipt("00000000-0000-4000-8000-000000000025", 25, "c".repeat(64), 35, "rejected"), reply.receipts.last())
        // Zero or 26 receipts, cursor 0 and an uppercase hash are each refused.
        rejected { ConnectionContract.ack(ack(0)) }
        rejected { ConnectionContract.ack(ack(26)) }
        rejected { ConnectionContract.ack(ack(1) { it["cursor"] = 0L }) }
        rejected { ConnectionContract.ack(ack(1) { it["payloadSha256"] = "C".repeat(64) }) }
    }

    private fun event(sequence: Long, bytes: Int, state: String = "PENDING"): OutboxEvent {
        // The wrapper {"p":""} is 8 bytes, so `bytes` is the exact length of the canonical JSON.
        val json = "{\"p\":\"" + "x".repeat(bytes - 8) + "\"}"
        return OutboxEvent("event-$sequence", "order-$sequence", sequence, json, NativeJson.sha256(json), state)
    }

    @Test
    fun batchTakesTheLeadingPendingRunWithinTwentyFiveEventsAndTheBodyLimit() {
        // Thirty small events, but only 25 fit in a batch.
        assertEquals(25, ConnectionContract.batch((1L..30).map { event(it, 100) }).size)
        // 13 bytes of envelope + 255993 + 1 comma + 255993 = 512000, the limit exactly
        val full = listOf(event(1, 255_993), event(2, 255_993), event(3, 9))
        val batch = ConnectionContract.batch(full)
        assertEquals(listOf(1L, 2L), batch.map { it.sequence })
        assertEquals(512_000, ConnectionContract.body(batch).toByteArray().size)
        // 13 + 255,993 + 1 + 255,994 = 512,001, one byte over, so only the first event is sent.
        assertEquals(1, ConnectionContract.batch(listOf(event(1, 255_993), event(2, 255_994))).size)
        // A BLOCKED event ends the run, so pending event 3 waits behind it.
        assertEquals(1, ConnectionContract.batch(listOf(event(1, 9), event(2, 9, "BLOCKED"), event(3, 9))).size)
        assertEquals("""{"events":[{"p":"x"},{"p":"x"}]}""", ConnectionContract.body(listOf(event(1, 9), event(2, 9))))

        // A single event too large to ever send is refused with EVENT_REVIEW_REQUIRED instead of
        // being skipped.
        val tooLarge = assertThrows(IllegalStateException::class.java) { ConnectionContract.batch(listOf(event(1, 256_001))) }
        assertEquals("EVENT_REVIEW_REQUIRED", tooLarge.message)
        // The JSON changed but the stored hash did not, so the event is refused.
        val altered = event(1, 9).copy(canonicalJson = "{\"p\":\"y\"}")
        assertThrows(IllegalStateException::class.java) { ConnectionContract.batch(listOf(altered)) }
    }
}
