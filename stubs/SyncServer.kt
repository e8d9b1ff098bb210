/*
 * Stand-in, not product code: the vendor's sync server (https://sync.vendor.example) as the app's
 * sync client calls it (sync/ConnectionRepository, ConnectionContract, SyncAcknowledgements). It
 * issues single-use pair codes, binds a device to its one store with a bearer token, answers the
 * store snapshot with a hashed menu, and stores the cash events a device pushes. State is in memory.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object SyncServer {
    data class StoredEvent(
        val deviceId: String, val eventId: String, val sequence: Long,
        val cursor: Long, val payloadSha256: String, val payload: String,
    )

    private class Failure(val status: Int, val code: String) : Exception(code)
    private class Use(val requestId: String, val deviceId: String)
    private class Device(val id: String, var token: String, var expiresAt: Long)

    private const val API = "/client-test/api/sync/v1/"
    private const val TOKEN_DAYS = 30L
    private val storeUuid = UUID.randomUUID().toString()
    private val random = SecureRandom()
    private val codes = HashMap<String, Use?>()
    private val devices = HashMap<String, Device>()
    private val events = ArrayList<StoredEvent>()
    private var cursor = 0L
    private var started = false
    private var nextFailure: Failure? = null

    // Id, category, zh-CN / en / km names, USD price in cents; KHR = USD cents x 4000 (the rate).
    private val categories = mapOf(
        "1" to names("主菜", "Mains", "ម្ហូប"), "2" to names("饮品", "Drinks", "ភេសជ្ជៈ"),
    )
    private val menu = listOf(
        listOf("101", "1", "鱼肉阿莫克", "Fish amok", "អាម៉ុកត្រី", 550L),
        listOf("102", "1", "牛肉乱炒", "Beef lok lak", "ឡុកឡាក់សាច់គោ", 600L),
        listOf("103", "1", "高棉米线", "Khmer noodles", "នំបញ្ចុក", 300L),
        listOf("201", "2", "冰咖啡", "Iced coffee", "កាហ្វេទឹកកក", 150L),
        listOf("202", "2", "甘蔗汁", "Sugarcane juice", "ទឹកអំពៅ", 100L),
    ).map { row ->
        val usd = row[5] as Long
        mapOf(
            "id" to row[0], "categoryId" to row[1], "categoryNames" to categories.getValue(row[1] as String),
            "names" to names(row[2] as String, row[3] as String, row[4] as String),
            "prices" to mapOf("USD" to usd, "KHR" to usd * 4000), "offlineCashEligible" to true,
        )
    }
    private val menuHash = sha256(encode(mapOf("amountScale" to 100, "items" to menu)))

    @Synchronized
    fun start() {
        if (started) return
        StubHttps.serve("sync.vendor.example", ::handle)
        started = true
        println("SyncServer: https://sync.vendor.example, store $storeUuid, pair code ${issuePairCode()}")
    }

    @Synchronized
    fun issuePairCode(): String = hex(16).also { codes[it] = null }

    @Synchronized
    fun storedEvents(): List<StoredEvent> = events.toList()

    /** The next authorized request (bootstrap, pull or push) is answered with this error, as a server may answer. */
    @Synchronized
    fun failNext(status: Int, code: String) {
        nextFailure = Failure(status, code)
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val body = exchange.requestBody.use { it.readNBytes(512_001) }
            if (body.size > 512_000) throw Failure(413, "REQUEST_TOO_LARGE")
            synchronized(this) { 200 to route(exchange, String(body, Charsets.UTF_8)) }
        } catch (failure: Failure) {
            failure.status to mapOf("errorCode" to failure.code)
        }
        val bytes = encode(reply).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, body: String): Map<String, Any?> {
        val path = exchange.requestURI.rawPath
        val endpoint = if (path.startsWith(API)) path.substring(API.length) else path
        if (endpoint !in setOf("pair", "bootstrap", "pull", "push")) throw Failure(404, "NOT_FOUND")
        val method = if (endpoint == "pair" || endpoint == "push") "POST" else "GET"
        if (exchange.requestMethod != method) throw Failure(405, "METHOD_NOT_ALLOWED")
        if (endpoint == "pair") return pair(body)
        val device = authorize(exchange.requestHeaders.getFirst("Authorization"))
        nextFailure?.let { nextFailure = null; throw it }
        return if (endpoint == "push") push(device, body) else snapshot(device)
    }

    private fun pair(body: String): Map<String, Any?> {
        val request = parse(body) as? Map<*, *>
        val code = request?.get("pairCode") as? String
        val deviceId = request?.get("deviceId") as? String
        val requestId = request?.get("pairRequestId") as? String
        if (request?.keys != setOf("pairCode", "deviceId", "pairRequestId", "platform", "nativeVersion") ||
            code == null || !isUuid(deviceId) || !isUuid(requestId) || request["platform"] != "android" ||
            request["nativeVersion"] !is String
        ) throw Failure(400, "PAIR_REQUEST_INVALID")
        if (!codes.containsKey(code)) throw Failure(400, "PAIR_CODE_INVALID")
        // A code is spent by its first request; only a retry of that request (same id, same device) passes again.
        val use = codes[code]
        if (use != null && (use.requestId != requestId || use.deviceId != deviceId)) throw Failure(409, "PAIR_CODE_USED")
        codes[code] = Use(requestId!!, deviceId!!)
        val now = nowSeconds()
        val device = devices.getOrPut(deviceId) { Device(deviceId, "", 0) }
        device.token = hex(32)
        device.expiresAt = now + TOKEN_DAYS * 86_400_000
        return mapOf(
            "schemaVersion" to 1, "deviceId" to deviceId, "storeUuid" to storeUuid, "accessToken" to device.token,
            "expiresAt" to utc(device.expiresAt), "serverTime" to utc(now), "expectedNextSequence" to lastSequence(deviceId) + 1,
        )
    }

    private fun authorize(header: String?): Device {
        val token = header?.removePrefix("Bearer ")?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
        val device = devices.values.firstOrNull { token != null && MessageDigest.isEqual(it.token.toByteArray(), token.toByteArray()) }
            ?: throw Failure(401, "DEVICE_UNAUTHORIZED")
        if (nowSeconds() >= device.expiresAt) throw Failure(401, "DEVICE_EXPIRED")
        return device
    }

    private fun snapshot(device: Device): Map<String, Any?> {
        val last = lastSequence(device.id)
        return mapOf(
            "schemaVersion" to 1, "deviceId" to device.id, "storeUuid" to storeUuid,
            "expiresAt" to utc(device.expiresAt), "serverTime" to utc(nowSeconds()),
            "lastReceivedSequence" to last, "expectedNextSequence" to last + 1,
            "store" to mapOf(
                "code" to "PP-01", "name" to "Riverside Kitchen", "currency" to "USD",
                "timezone" to "Asia/Phnom_Penh", "usdKhrRate" to "4000",
            ),
            "capabilities" to mapOf("cashSnapshotV1" to true, "sharedTables" to false, "onlinePayments" to false, "refunds" to false),
            "menu" to mapOf("revision" to menuHash, "payloadSha256" to menuHash, "amountScale" to 100, "items" to menu),
        )
    }

    private fun push(device: Device, body: String): Map<String, Any?> {
        val request = parse(body) as? Map<*, *>
        val list = request?.get("events") as? List<*>
        if (request?.keys != setOf("events") || list == null || list.size !in 1..25) throw Failure(400, "BATCH_INVALID")
        // Each event's hash is taken over its canonical form, the bytes the client hashed and sent.
        if (encode(request) != body) throw Failure(400, "EVENT_NOT_CANONICAL")
        var next = lastSequence(device.id) + 1
        val checked = list.map { value ->
            val event = value as? Map<*, *> ?: throw Failure(400, "EVENT_INVALID")
            val eventId = (event["eventId"] as? String)?.takeIf(::isUuid) ?: throw Failure(400, "EVENT_INVALID")
            val sequence = (event["sequence"] as? Number)?.toString()?.toLongOrNull()?.takeIf { it in 1..Int.MAX_VALUE }
                ?: throw Failure(400, "EVENT_INVALID")
            val payload = encode(event)
            val sha = sha256(payload)
            val stored = events.firstOrNull { it.deviceId == device.id && it.eventId == eventId }
            when {
                stored != null && (stored.sequence != sequence || stored.payloadSha256 != sha) -> throw Failure(409, "EVENT_CONFLICT")
                stored != null -> stored to "duplicate"
                sequence != next++ -> throw Failure(409, "SEQUENCE_MISMATCH")
                else -> StoredEvent(device.id, eventId, sequence, 0, sha, payload) to "accepted"
            }
        }
        // The batch is checked whole before anything is stored.
        val receipts = checked.map { (event, status) ->
            val kept = if (status == "accepted") event.copy(cursor = ++cursor).also { events += it } else event
            println("SyncServer: event ${kept.eventId} sequence ${kept.sequence} $status, cursor ${kept.cursor}: ${kept.payload}")
            mapOf(
                "eventId" to kept.eventId, "sequence" to kept.sequence, "payloadSha256" to kept.payloadSha256,
                "cursor" to kept.cursor, "status" to status,
            )
        }
        return mapOf("deviceId" to device.id, "storeUuid" to storeUuid, "receipts" to receipts)
    }

    private fun lastSequence(deviceId: String) = events.filter { it.deviceId == deviceId }.maxOfOrNull { it.sequence } ?: 0L

    private fun names(zh: String, en: String, km: String) = mapOf("zh-CN" to zh, "en" to en, "km" to km)

    private fun isUuid(value: String?) = value != null && runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun nowSeconds() = System.currentTimeMillis() / 1000 * 1000

    private fun utc(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(millis)

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun parse(text: String): Any? = try {
        plain(JsonParser.parseString(text))
    } catch (e: RuntimeException) {
        throw Failure(400, "INVALID_JSON")
    }

    private fun plain(element: JsonElement): Any? = when (element) {
        is JsonObject -> element.entrySet().associate { (key, value) -> key to plain(value) }
        is JsonArray -> element.map(::plain)
        is JsonPrimitive -> if (element.isString) element.asString else if (element.isBoolean) element.asBoolean else element.asNumber
        else -> null
    }

    // The client's canonical JSON: keys sorted, no spaces, numbers as written, its string escapes.
    private fun encode(value: Any?): String = when (value) {
        null -> "null"
        is Boolean, is Number -> value.toString()
        is String -> quote(value)
        is List<*> -> value.joinToString(",", "[", "]") { encode(it) }
        is Map<*, *> -> value.keys.map { it as String }.sorted().joinToString(",", "{", "}") { quote(it) + ":" + encode(value[it]) }
        else -> error("unsupported JSON value")
    }

    private fun quote(text: String) = buildString {
        append('"')
        for (c in text) when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\u2028', '\u2029' -> append("\\u%04x".format(c.code))
            else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }
}
