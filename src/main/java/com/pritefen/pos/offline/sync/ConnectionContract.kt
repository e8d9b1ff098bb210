/*
 * Checks the server's JSON replies for pairing, bootstrap and sync acknowledgement, turns them
 * into typed results, and builds the outgoing event batch and request body. Each parser passes the
 * output of WireJson.parse through obj, which demands the exact key set, and then checks field by
 * field, so any bad field throws rather than being skipped. The bootstrap menu hash is computed
 * from the raw item list, not from the mapped MenuItem values. batch counts bytes the same way
 * body later joins them, so the two must stay in step.
 */
package com.pritefen.pos.offline.sync

import com.pritefen.pos.offline.data.OutboxEvent
import com.pritefen.pos.offline.domain.CashLine
import com.pritefen.pos.offline.domain.Currency
import com.pritefen.pos.offline.domain.MAX_MINOR
import com.pritefen.pos.offline.store.NativeJson as CanonicalJson
import java.math.BigDecimal

object ConnectionContract {
    /**
     * The access token must be exactly 64 lowercase hex characters, and expiresAt must be strictly
     * later than serverTime.
     */
    fun pair(json: String): PairReply {
        val reply = obj(
            WireJson.parse(json),
            setOf("schemaVersion", "deviceId", "storeUuid", "accessToken", "expiresAt", "serverTime", "expectedNextSequence")
        )
        // The range 1..1 means int itself rejects any schemaVersion other than 1.
        require(int(reply, "schemaVersion", 1L..1L) == 1L)
        val token = str(reply, "accessToken")
        require(token.matches(Regex("[0-9a-f]{64}")))
        val expires = utc(str(reply, "expiresAt"))
        val serverTime = utc(str(reply, "serverTime"))
        require(expires > serverTime)
        return PairReply(
            RegisteredDevice(canonicalUuid(str(reply, "deviceId")), canonicalUuid(str(reply, "storeUuid"))),
            token,
            expires,
            serverTime,
            int(reply, "expectedNextSequence", 1L..Int.MAX_VALUE)
        )
    }

    fun bootstrap(json: String): Bootstrap {
        val snapshot = obj(
            WireJson.parse(json),
            setOf("schemaVersion", "deviceId", "storeUuid", "expiresAt", "serverTime", "lastReceivedSequence", "expectedNextSequence", "store", "capabilities", "menu")
        )
        int(snapshot, "schemaVersion", 1L..1L)
        val store = obj(snapshot["store"], setOf("code", "name", "currency", "timezone", "usdKhrRate"))
        // This is the only timezone accepted, and any other fails the whole bootstrap.
        require(str(store, "timezone") == "Asia/Phnom_Penh")
        val rate = str(store, "usdKhrRate")
        // Up to 9 integer digits and an optional 1 to 6 fraction digits, so "4100.5" passes and
        // "4100." fails; the next check then rejects "0" and "0.000".
        require(rate.matches(Regex("[0-9]{1,9}(\\.[0-9]{1,6})?")))
        require(BigDecimal(rate) > BigDecimal.ZERO)
        val capabilities = obj(snapshot["capabilities"], setOf("cashSnapshotV1", "sharedTables", "onlinePayments", "refunds"))
        // Comparing with == true or == false also rejects values that are not Booleans.
        require(
            capabilities["cashSnapshotV1"] == true && capabilities["sharedTables"] == false &&
                capabilities["onlinePayments"] == false && capabilities["refunds"] == false
        )
        val menu = obj(snapshot["menu"], setOf("revision", "payloadSha256", "amountScale", "items"))
        int(menu, "amountScale", 100L..100L)
        val rawItems = menu["items"] as? List<*> ?: error("INVALID_MENU")
        require(rawItems.size <= 2000)
        val items = rawItems.map { value ->
            val item = obj(value, setOf("id", "categoryId", "categoryNames", "names", "prices", "offlineCashEligible"))
            val id = str(item, "id")
            val categoryId = str(item, "categoryId")
            // An id needs a leading digit 1 to 9 and at most 19 digits, while categoryId may also
            // be exactly "0".
            require(id.matches(Regex("[1-9][0-9]{0,18}")) && categoryId.matches(Regex("0|[1-9][0-9]{0,18}")))
            val names = namesOf(item, "names")
            // A price may be null for a currency, but a non-null price must be a Long within
            // 0..MAX_MINOR.
            val prices = obj(item["prices"], setOf("USD", "KHR")).mapValues { (_, raw) ->
                if (raw == null) null else (raw as? Long ?: error("INVALID_PRICE")).also { require(it in 0L..MAX_MINOR) }
            }
            val eligible = item["offlineCashEligible"] as? Boolean ?: error("INVALID_ELIGIBILITY")
            // Every name of a cash-eligible item must be printable as a cash line; blank names fall back to zh-CN.
            if (eligible) names.values.forEach { CashLine(it.ifBlank { names.getValue("zh-CN") }, 1, 0L).validate() }
            MenuItem(id, categoryId, namesOf(item, "categoryNames"), names, prices, eligible)
        }
        // Duplicate item ids fail here, because the set of ids would be smaller than the list.
        require(items.map { it.id }.toSet().size == items.size)
        // The hash covers rawItems exactly as received with amountScale fixed at 100, and both
        // revision and payloadSha256 must equal it.
        val expectedHash = CanonicalJson.sha256(CanonicalJson.encode(mapOf("amountScale" to 100, "items" to rawItems)))
        require(str(menu, "revision") == expectedHash && str(menu, "payloadSha256") == expectedHash) { "MENU_HASH_MISMATCH" }
        val expires = utc(str(snapshot, "expiresAt"))
        val serverTime = utc(str(snapshot, "serverTime"))
        require(expires > serverTime)
        val next = int(snapshot, "expectedNextSequence", 1L..Int.MAX_VALUE)
        val last = int(snapshot, "lastReceivedSequence", 0L..Int.MAX_VALUE)
        // The sequences must be adjacent, so lastReceivedSequence 0 requires expectedNextSequence
        // 1.
        require(next == last + 1L)
        return Bootstrap(
            RegisteredDevice(canonicalUuid(str(snapshot, "deviceId")), canonicalUuid(str(snapshot, "storeUuid"))),
            expires,
            serverTime,
            next,
            last,
            text(str(store, "name")),
            text(str(store, "code")),
            Currency.valueOf(str(store, "currency")),
            expectedHash,
            items
        )
    }

    /**
     * Each name map needs exactly zh-CN, en and km, and each name may be at most 6000 UTF-8 bytes.
     */
    private fun namesOf(item: Map<String, Any?>, key: String): Map<String, String> {
        val names = obj(item[key], setOf("zh-CN", "en", "km"))
        return names.mapValues { (_, raw) -> (raw as? String ?: error("INVALID_NAME")).also { require(it.toByteArray(Charsets.UTF_8).size <= 6000) } }
    }

    fun ack(json: String): SyncReply {
        val reply = obj(WireJson.parse(json), setOf("deviceId", "storeUuid", "receipts"))
        val receipts = reply["receipts"] as? List<*> ?: error("INVALID_ACK")
        // Between 1 and 25 receipts are allowed, so an empty acknowledgement is rejected.
        require(receipts.size in 1..25)
        return SyncReply(
            canonicalUuid(str(reply, "deviceId")),
            canonicalUuid(str(reply, "storeUuid")),
            receipts.map { value ->
                val receipt = obj(value, setOf("eventId", "sequence", "payloadSha256", "cursor", "status"))
                val payload = str(receipt, "payloadSha256")
                require(payload.matches(Regex("[0-9a-f]{64}")))
                // The status string is passed through without a check on its value.
                SyncReceipt(canonicalUuid(str(receipt, "eventId")), int(receipt, "sequence", 1L..Int.MAX_VALUE), payload, int(receipt, "cursor", 1L..Long.MAX_VALUE), str(receipt, "status"))
            }
        )
    }

    // Takes leading pending events until the request body would exceed its size limit.
    fun batch(events: List<OutboxEvent>): List<OutboxEvent> {
        // The result keeps the input order and stops at the first event that does not fit, so
        // later events never jump ahead.
        val result = mutableListOf<OutboxEvent>()
        // The empty envelope is 13 bytes, counted up front because body wraps the events in it.
        var bytes = "{\"events\":[]}".toByteArray(Charsets.UTF_8).size
        for (event in events.take(25)) {
            if (event.state != "PENDING") break
            val size = event.canonicalJson.toByteArray(Charsets.UTF_8).size
            // An oversized event or a hash mismatch throws instead of skipping, so one bad event
            // blocks the whole batch.
            check(size <= 256_000 && CanonicalJson.sha256(event.canonicalJson) == event.payloadSha256) { "EVENT_REVIEW_REQUIRED" }
            // Each event after the first costs one extra byte for its comma, so two 256,000-byte
            // events give 13 + 256,000 + 256,000 + 1 = 512,014, which is over the limit, and only
            // the first is sent.
            if (bytes + size + (if (result.isEmpty()) 0 else 1) > 512_000) break
            bytes += if (result.isEmpty()) size else size + 1
            result += event
        }
        return result
    }

    /**
     * Joins the stored canonicalJson texts with commas inside the envelope, matching the byte
     * count that batch used.
     */
    fun body(events: List<OutboxEvent>): String = """{"events":${events.joinToString(",", "[", "]") { it.canonicalJson }}}"""
}
