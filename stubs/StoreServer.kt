/*
 * Stand-in, not product code: the store server that store mode signs in to (the address staff type,
 * e.g. http://127.0.0.1:8086). Plain HTTP on loopback: health, staff sign-in with a session cookie and
 * a csrf token, the catalog, tables and orders, and the order commands with revisions and duplicate
 * detection. Members and their identity checks are in StoreMembers (StoreServerMembers.kt).
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object StoreServer {
    const val STORE_CODE = "S001"
    const val STORE_ID = 7L
    const val CASHIER = "E01"
    const val CASHIER_PASSWORD = "1234"
    const val NEW_EMPLOYEE = "E02"
    const val NEW_EMPLOYEE_PASSWORD = "0000"

    internal class Refused(val status: Int, val code: String) : Exception(code)
    internal class Employee(val id: Long, val code: String, val name: String, var password: String, var mustChange: Boolean)
    internal class Session(val id: String, val csrf: String, val employee: Employee) { var locale = "en" }
    internal class Price(val level: Long, val label: String, val minor: Long)
    internal class Option(val id: Long, val name: String, val minor: Long, val available: Boolean = true)
    internal class Group(val id: Long, val name: String, val min: Int, val max: Int, val options: List<Option>)
    internal class Dish(val id: Long, val names: Map<String, String>, val category: Long, val prices: List<Price>,
                        val groups: List<Group> = emptyList(), val available: Boolean = true, val sellable: Boolean = true, var image: String? = null)
    internal class Table(val id: Long, val code: String, val area: String, val seats: Int) { var status = "idle"; var order: Order? = null; var version = 0 }
    internal class Line(val id: Long, val dish: Dish, val price: Price, val options: List<Option>, val quantity: BigDecimal, val note: String, var sent: BigDecimal)
    internal class Order(val id: Long, val number: Int, val date: String, val table: Table) {
        var status = "open"; var lines = emptyList<Line>(); var note = ""; var version = 0
        val total get() = lines.sumOf { lineTotal(it) }
    }
    private class Applied(val sha: String, val ack: Map<String, Any?>)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val salt = hex(16)
    private var server: HttpServer? = null
    private var loseAck = false
    private var nextOrder = 1L
    private var nextLine = 1L
    private val sessions = HashMap<String, Session>()
    private val applied = HashMap<String, Applied>()
    internal val orders = HashMap<Long, Order>()
    private val images = HashMap<String, ByteArray>()
    private val denied = HashSet<String>()
    private val employees = listOf(
        Employee(21, CASHIER, "Dara", CASHIER_PASSWORD, false),
        Employee(22, NEW_EMPLOYEE, "Sokha", NEW_EMPLOYEE_PASSWORD, true),
    )
    private val tables = mutableListOf(Table(11, "A1", "Hall", 4), Table(12, "A2", "Hall", 4), Table(13, "A3", "Hall", 6),
        Table(14, "T1", "Terrace", 2), Table(15, "VIP", "Room", 8))
    private val categories = mapOf(1L to mapOf("en" to "Drinks", "zh-CN" to "饮品", "km" to "ភេសជ្ជៈ"),
        2L to mapOf("en" to "Mains", "zh-CN" to "主食", "km" to "មុខម្ហូប"))
    private val dishes = listOf(
        Dish(101, mapOf("en" to "Iced coffee", "zh-CN" to "冰咖啡", "km" to "កាហ្វេទឹកកក"), 1, listOf(Price(1, "Regular", 250), Price(2, "Large", 350)),
            listOf(Group(31, "Sugar", 1, 1, listOf(Option(311, "No sugar", 0), Option(312, "Less sugar", 0), Option(313, "Normal", 0))))),
        Dish(102, mapOf("en" to "Lime juice", "zh-CN" to "青柠汁"), 1, listOf(Price(1, "Lime juice", 200))),
        Dish(201, mapOf("en" to "Fried rice", "zh-CN" to "炒饭", "km" to "បាយឆា"), 2, listOf(Price(1, "Fried rice", 450)),
            listOf(Group(32, "Add-ons", 0, 2, listOf(Option(321, "Egg", 50), Option(322, "Chicken", 150), Option(323, "Shrimp", 200, false))))),
        Dish(202, mapOf("en" to "Beef lok lak", "km" to "ឡុកឡាក់សាច់គោ"), 2, listOf(Price(1, "Beef lok lak", 650))),
        Dish(203, mapOf("en" to "Fish amok", "zh-CN" to "鱼肉阿莫克"), 2, listOf(Price(1, "Fish amok", 700)), available = false),
        Dish(204, mapOf("en" to "Corkage"), 1, listOf(Price(1, "Corkage", 300)), sellable = false),
    )

    /** Starts the server once per JVM on 127.0.0.1 (port 0 takes a free one) and returns its port. */
    @Synchronized
    fun start(port: Int = 8086): Int {
        server?.let { return it.address.port }
        System.setProperty("java.awt.headless", "true")
        dishes.filter { it.sellable }.forEach { dish ->
            val bytes = jpeg(448, 256, dish.id.toInt())
            dish.image = "/assets/upload/menu/$STORE_ID/library/${sha256(bytes)}.jpg"
            images[dish.image!!] = bytes
        }
        StoreMembers.seed()
        val started = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it, "stub-store").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
        server = started
        val bound = started.address.port
        println("store server: http://127.0.0.1:$bound  store code $STORE_CODE (id $STORE_ID)")
        employees.forEach { println("  employee ${it.code} / ${it.password}  ${it.name}${if (it.mustChange) "  (must change the initial password)" else ""}") }
        println("  tables: " + tables.joinToString { "${it.code} (${it.area}, ${it.seats})" })
        dishes.forEach { d -> println("  dish ${d.id} ${d.names["en"]} " + d.prices.joinToString { "${it.label} ${it.minor}" } +
            (if (!d.available) " sold out" else "") + (if (!d.sellable) " not sellable" else "") + (if (d.image == null) " no picture" else "")) }
        StoreMembers.print()
        return bound
    }

    /** Test hooks: the state a test checks after driving the app. */
    @Synchronized fun balanceMinor(memberCode: String): Long = StoreMembers.balance(memberCode)
    @Synchronized fun orderStatus(orderId: Long): String? = orders[orderId]?.status
    @Synchronized fun tableStatus(tableCode: String): String = tables.single { it.code == tableCode }.status
    /** Codes of [count] idle tables for a test; tables are added in the "Test" area when too few are idle. */
    @Synchronized fun idleTables(count: Int): List<String> {
        while (tables.count { it.status == "idle" } < count) tables += Table(100L + tables.size, "X${tables.size + 1}", "Test", 4)
        return tables.filter { it.status == "idle" }.take(count).map { it.code }
    }
    /** The next command is applied, but its reply is lost (the connection closes without an answer). */
    @Synchronized fun loseNextAck() { loseAck = true }
    /** The catalog's capability (e.g. viewClosedOrders) is denied, or allowed again. */
    @Synchronized fun deny(capability: String, denied: Boolean = true) { if (denied) this.denied += capability else this.denied -= capability }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            when {
                path.startsWith("/api/") -> synchronized(this) { api(ex, path.removePrefix("/api")) }
                ex.requestMethod == "GET" && path in images -> send(ex, 200, "image/jpeg", images.getValue(path))
                else -> throw Refused(404, "NOT_FOUND")
            }
        } catch (refused: Refused) {
            json(ex, refused.status, mapOf("ok" to false, "errorCode" to refused.code))
        } catch (error: Exception) {
            System.err.println("store server: ${ex.requestMethod} ${ex.requestURI.rawPath}: $error")
            json(ex, 500, mapOf("ok" to false, "errorCode" to "NATIVE_SERVER_ERROR"))
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val get = ex.requestMethod == "GET"
        if (path == "/health" && get) return json(ex, 200, mapOf("status" to "ok", "apiVersion" to 1, "database" to "connected", "appVersion" to "stand-in 1.0"))
        if (path == "/auth/login" && !get) return login(ex)
        val cookie = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("pos_session=") }?.removePrefix("pos_session=")
        val session = sessions[cookie] ?: throw Refused(401, "NATIVE_LOGIN_REQUIRED")
        if (!get && ex.requestHeaders.getFirst("X-CSRF-Token") != session.csrf) throw Refused(403, "NATIVE_CSRF_REJECTED")
        ex.requestHeaders.getFirst("X-Pritefen-Staff-Scope")?.let { if (it != "$STORE_ID:${session.employee.id}") throw Refused(403, "NATIVE_POS_SCOPE") }
        query(ex, "locale")?.let { session.locale = it }
        when {
            path == "/session" && get -> json(ex, 200, sessionJson(session))
            path == "/auth/logout" && !get -> {
                sessions.remove(session.id)
                ex.responseHeaders.add("Set-Cookie", "pos_session=; Path=/; Max-Age=0; HttpOnly")
                json(ex, 200, mapOf("ok" to true))
            }
            path == "/auth/change-password" && !get -> changePassword(ex, session)
            session.employee.mustChange -> throw Refused(403, "NATIVE_PASSWORD_CHANGE_REQUIRED")
            path == "/native-pos/bootstrap" && get -> json(ex, 200, scoped(session) + bootstrap(session))
            path == "/native-pos/tables" && get -> json(ex, 200, scoped(session) + mapOf("tables" to tables.map { tableJson(it) }))
            path.startsWith("/native-pos/orders/") && get -> {
                val order = orders[path.substringAfterLast('/').toLongOrNull()] ?: throw Refused(404, "NATIVE_POS_ORDER_NOT_FOUND")
                json(ex, 200, scoped(session) + mapOf("order" to orderJson(order, session.locale)))
            }
            path == "/native-pos/commands" && !get -> command(ex, session)
            path.startsWith("/members/") || path.startsWith("/member-identity/") -> StoreMembers.route(ex, session, path, get)
            else -> throw Refused(404, "NOT_FOUND")
        }
    }

    private fun login(ex: HttpExchange) {
        val body = body(ex)
        val employee = employees.firstOrNull { it.code == body["employeeCode"] }
        if (body["storeCode"] != STORE_CODE || employee == null || body["password"] != employee.password) throw Refused(401, "NATIVE_LOGIN_FAILED")
        val session = Session(hex(32), hex(32), employee).also { sessions[it.id] = it }
        ex.responseHeaders.add("Set-Cookie", "pos_session=${session.id}; Path=/; HttpOnly; SameSite=Strict")
        json(ex, 200, sessionJson(session))
    }

    private fun changePassword(ex: HttpExchange, session: Session) {
        val body = body(ex)
        val replacement = body["newPassword"] as? String ?: throw Refused(422, "NATIVE_PASSWORD_FORMAT")
        if (body["currentPassword"] != session.employee.password) throw Refused(422, "NATIVE_PASSWORD_CURRENT")
        if (replacement.length !in 3..12 || replacement.trim() != replacement || replacement == session.employee.password) throw Refused(422, "NATIVE_PASSWORD_FORMAT")
        session.employee.password = replacement
        session.employee.mustChange = false
        json(ex, 200, sessionJson(session))
    }

    private fun sessionJson(s: Session) = mapOf("ok" to true, "csrfToken" to s.csrf, "user" to mapOf("id" to s.employee.id, "store_id" to STORE_ID,
        "code" to s.employee.code, "name" to s.employee.name, "initialPasswordChangeRequired" to s.employee.mustChange))

    private fun scoped(s: Session) = mapOf("protocolVersion" to 1, "storeId" to STORE_ID, "userId" to s.employee.id)

    private fun bootstrap(s: Session) = mapOf(
        "store" to mapOf("id" to STORE_ID, "name" to "Riverside Kitchen", "currency" to "USD", "amountScale" to 100,
            "showSecondaryCurrency" to true, "exchangeRate" to "4100"),
        "user" to mapOf("id" to s.employee.id, "storeId" to STORE_ID, "name" to s.employee.name),
        "capabilities" to listOf("createOrder", "replaceOrder", "sendKitchen", "cashCheckout", "voidOrder", "clearTable", "viewClosedOrders", "memberPayment")
            .associateWith { it !in denied } + ("quantityDecimalScale" to 3),
        "menu" to mapOf("categories" to categories.map { (id, names) -> mapOf("id" to id, "name" to local(names, s.locale)) }, "items" to dishes.map { d ->
            mapOf("id" to d.id, "name" to local(d.names, s.locale), "names" to d.names, "categoryId" to d.category, "categoryName" to local(categories.getValue(d.category), s.locale),
                "priceMinor" to d.prices.first().minor, "isAvailable" to d.available, "sellable" to d.sellable, "imageUrl" to d.image,
                "priceOptions" to d.prices.map { mapOf("priceLevel" to it.level, "label" to it.label, "priceMinor" to it.minor) },
                "modifierGroups" to d.groups.map { g -> mapOf("id" to g.id, "name" to g.name, "minSelections" to g.min, "maxSelections" to g.max,
                    "options" to g.options.map { mapOf("id" to it.id, "name" to it.name, "priceMinor" to it.minor, "isAvailable" to it.available) }) })
        }),
    )

    private fun local(names: Map<String, String>, locale: String) = names[locale] ?: names.getValue("en")

    private fun revision(kind: String, id: Long, version: Int) = sha256("$salt:$kind:$id:$version")

    private fun tableJson(t: Table) = mapOf("id" to t.id, "tableCode" to t.code, "area" to t.area, "seats" to t.seats, "status" to t.status,
        "revision" to revision("table", t.id, t.version), "orders" to listOfNotNull(t.order).map {
            mapOf("id" to it.id, "orderNo" to orderNo(it), "displayNumber" to "%03d".format(it.number), "status" to it.status,
                "revision" to revision("order", it.id, it.version), "totalMinor" to it.total)
        })

    private fun orderNo(o: Order) = o.date.replace("-", "") + "-%04d".format(o.number)

    internal fun lineTotal(l: Line): Long =
        BigDecimal.valueOf(l.price.minor + l.options.sumOf { it.minor }).multiply(l.quantity).setScale(0, RoundingMode.HALF_UP).longValueExact()

    private fun orderJson(o: Order, locale: String): Map<String, Any?> {
        val active = o.status in setOf("open", "sent")
        val write = { l: Line -> mapOf("menuItemId" to l.dish.id, "quantity" to l.quantity.toPlainString(), "priceLevel" to l.price.level,
            "modifiers" to l.options.map { op -> mapOf("modifierGroupId" to l.dish.groups.single { op in it.options }.id, "optionItemId" to op.id) }, "lineNote" to l.note) }
        return mapOf("id" to o.id, "orderNo" to orderNo(o), "displayNumber" to "%03d".format(o.number), "numberingBusinessDate" to o.date,
            "tableId" to o.table.id, "tableCode" to o.table.code, "status" to o.status, "revision" to revision("order", o.id, o.version),
            "currency" to "USD", "amountScale" to 100, "totalMinor" to o.total, "note" to o.note,
            "lines" to o.lines.map { l -> mapOf("id" to l.id, "menuItemId" to l.dish.id, "quantity" to l.quantity.toPlainString(),
                "name" to local(l.dish.names, locale) + (if (l.dish.prices.size > 1) " (${l.price.label})" else "") + l.options.joinToString("") { " + ${it.name}" },
                "unitMinor" to l.price.minor + l.options.sumOf { it.minor }, "lineTotalMinor" to lineTotal(l), "lineNote" to l.note) },
            "editable" to active, "sendAllowed" to (o.status == "open"), "cashCheckoutAllowed" to active, "voidAllowed" to active,
            "memberCheckoutAllowed" to active, "kitchenSent" to o.lines.any { it.sent.signum() > 0 },
        ) + if (active) mapOf("writePayload" to mapOf("lines" to o.lines.map(write), "note" to o.note)) else emptyMap()
    }

    private fun command(ex: HttpExchange, s: Session) {
        val envelope = body(ex)
        val text = envelope.text("commandJson")
        val sha = envelope.text("requestSha256")
        if (sha256(text) != sha) throw Refused(422, "NATIVE_POS_REQUEST_HASH")
        val cmd = parse(text)
        val operationId = envelope.text("operationId")
        if (cmd["operationId"] != operationId || cmd.long("protocolVersion") != 1L) invalid()
        if (setOf(envelope.long("storeId"), cmd.long("storeId")) != setOf(STORE_ID) || setOf(envelope.long("userId"), cmd.long("userId")) != setOf(s.employee.id)) {
            throw Refused(403, "NATIVE_POS_SCOPE")
        }
        applied[operationId]?.let {
            if (it.sha != sha) throw Refused(409, "NATIVE_POS_OPERATION_REUSED")
            return json(ex, 200, it.ack + ("duplicate" to true))
        }
        val action = cmd.text("action")
        @Suppress("UNCHECKED_CAST") val credentials = envelope["memberCredentials"]?.let { it as? Map<String, Any?> ?: invalid() }
        if (credentials != null && action != "member") invalid()
        @Suppress("UNCHECKED_CAST") val payload = cmd["payload"] as? Map<String, Any?> ?: invalid()
        val table = tables.firstOrNull { it.id == cmd.long("tableId") } ?: throw Refused(409, "NATIVE_POS_TARGET")
        var settlement: Map<String, Any?>? = null
        when (action) {
            "create" -> {
                if (cmd["orderId"] != null || cmd["expectedRevision"] != null) invalid()
                if (table.status != "idle") throw Refused(409, "NATIVE_POS_TABLE_BUSY")
                val lines = lines(payload, emptyList())
                val order = Order(nextOrder++, orders.size + 1, LocalDate.now().toString(), table).also { orders[it.id] = it }
                order.lines = lines
                order.note = note(payload)
                table.order = order
                table.status = "dining"
            }
            "clear" -> {
                if (cmd["orderId"] != null) invalid()
                if (cmd["expectedRevision"] != revision("table", table.id, table.version)) throw Refused(409, "NATIVE_POS_REVISION_CONFLICT")
                if (table.status != "awaiting_clear") throw Refused(409, "NATIVE_POS_CLEAR_STATE")
                table.order = null
                table.status = "idle"
            }
            else -> {
                val order = orders[cmd.long("orderId")]?.takeIf { it.table === table } ?: throw Refused(409, "NATIVE_POS_TARGET")
                if (cmd["expectedRevision"] != revision("order", order.id, order.version)) throw Refused(409, "NATIVE_POS_REVISION_CONFLICT")
                if (order.status !in setOf("open", "sent")) throw Refused(409, "NATIVE_POS_ORDER_STATE")
                when (action) {
                    "replace" -> {
                        val lines = lines(payload, order.lines)
                        order.note = note(payload)
                        order.lines = lines
                        order.status = if (lines.all { it.sent >= it.quantity }) "sent" else "open"
                    }
                    "send" -> {
                        if (order.status != "open") throw Refused(409, "NATIVE_POS_SENT_STATUS")
                        order.lines.forEach { it.sent = it.quantity }
                        order.status = "sent"
                    }
                    "cash", "member" -> {
                        @Suppress("UNCHECKED_CAST")
                        val tender = (payload["tenders"] as? List<*>)?.singleOrNull() as? Map<String, Any?> ?: invalid()
                        val received = tender.long("amountMinor")
                        if (action == "member") StoreMembers.pay(s, order, tender, credentials)
                        else if (tender["method"] !in setOf(null, "cash") || tender["currency"] != "USD") invalid()
                        else if (received < order.total) throw Refused(422, "NATIVE_POS_TENDER_SHORT")
                        settlement = mapOf("method" to action, "currency" to "USD", "totalMinor" to order.total,
                            "receivedMinor" to received, "changeMinor" to received - order.total)
                        order.status = "completed"
                        table.status = "awaiting_clear"
                    }
                    "void" -> {
                        if ((payload["reason"] as? String)?.trim()?.length !in 1..200) invalid()
                        order.status = "voided"
                        table.status = "awaiting_clear"
                    }
                    else -> invalid()
                }
                order.version++
            }
        }
        table.version++
        val ack = mapOf("ok" to true, "protocolVersion" to 1, "operationId" to operationId, "storeId" to STORE_ID, "userId" to s.employee.id,
            "requestSha256" to sha, "action" to action, "table" to tableJson(table)) +
            (table.order?.takeIf { action != "clear" }?.let { mapOf("order" to orderJson(it, s.locale)) } ?: emptyMap()) +
            (settlement?.let { mapOf("settlement" to it) } ?: emptyMap())
        applied[operationId] = Applied(sha, ack)
        // A lost reply: the exchange closes without an answer, which drops the connection.
        if (loseAck) return run { loseAck = false }
        json(ex, 200, ack + ("duplicate" to false))
    }

    private fun note(payload: Map<String, Any?>): String =
        (payload["note"] ?: "").let { it as? String ?: invalid() }.also { if (it.length > 500) invalid() }

    /** The draft's lines, checked against the menu; lines already sent to the kitchen may only grow. */
    private fun lines(payload: Map<String, Any?>, previous: List<Line>): List<Line> {
        val raw = payload["lines"] as? List<*> ?: invalid()
        if (raw.size !in 1..200) invalid()
        val lines = raw.mapIndexed { index, item ->
            @Suppress("UNCHECKED_CAST") val line = item as? Map<String, Any?> ?: invalid()
            val dish = dishes.firstOrNull { it.id == line.long("menuItemId") } ?: invalid()
            if (!dish.available || !dish.sellable) throw Refused(422, "NATIVE_POS_ITEM_UNAVAILABLE")
            val quantity = line.text("quantity").takeIf { Regex("[0-9]{1,3}(?:\\.[0-9]{1,3})?").matches(it) }?.toBigDecimal()
                ?.takeIf { it.signum() > 0 } ?: invalid()
            val level = if (line["priceLevel"] == null) dish.prices.first().level else line.long("priceLevel")
            val price = dish.prices.firstOrNull { it.level == level } ?: invalid()
            val options = ((line["modifiers"] ?: emptyList<Any>()) as? List<*> ?: invalid()).map { pick ->
                @Suppress("UNCHECKED_CAST") val m = pick as? Map<String, Any?> ?: invalid()
                dish.groups.firstOrNull { it.id == m.long("modifierGroupId") }?.options?.firstOrNull { it.id == m.long("optionItemId") && it.available } ?: invalid()
            }
            if (options.distinct().size != options.size || dish.groups.any { g -> options.count { it in g.options } !in g.min..g.max }) invalid()
            val note = (line["lineNote"] ?: "") as? String ?: invalid()
            if (note.length > 200) invalid()
            val old = previous.getOrNull(index)?.takeIf { it.dish === dish && it.price === price && it.options == options }
            Line(old?.id ?: nextLine++, dish, price, options, quantity, note, old?.sent ?: BigDecimal.ZERO)
        }
        previous.forEachIndexed { index, old ->
            if (old.sent.signum() > 0 && lines.getOrNull(index)?.takeIf { it.id == old.id && it.quantity >= old.sent } == null) throw Refused(409, "NATIVE_POS_SENT_STATUS")
        }
        return lines
    }

    internal fun invalid(): Nothing = throw Refused(422, "NATIVE_POS_VALIDATION")
    internal fun Map<String, Any?>.text(key: String) = this[key] as? String ?: invalid()
    internal fun Map<String, Any?>.long(key: String) = (this[key] as? BigDecimal)?.let { runCatching { it.longValueExact() }.getOrNull() } ?: invalid()

    internal fun body(ex: HttpExchange): Map<String, Any?> = parse(String(ex.requestBody.readNBytes(1_000_000), Charsets.UTF_8))

    @Suppress("UNCHECKED_CAST")
    private fun parse(text: String): Map<String, Any?> = runCatching { plain(JsonParser.parseString(text)) as Map<String, Any?> }.getOrElse { invalid() }

    private fun plain(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to plain(it.value) }
        e.isJsonArray -> e.asJsonArray.map { plain(it) }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.asJsonPrimitive.isNumber -> e.asBigDecimal
        else -> e.asString
    }

    internal fun query(ex: HttpExchange, name: String): String? = ex.requestURI.rawQuery?.split('&')
        ?.firstOrNull { it.startsWith("$name=") }?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    internal fun json(ex: HttpExchange, status: Int, body: Any) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    internal fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        // One request a connection: the client sends each request once (no retry), so it must never get an idle connection this server has closed.
        ex.responseHeaders.set("Connection", "close")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    internal fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    internal fun sha256(text: String) = sha256(text.toByteArray(Charsets.UTF_8))
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A small picture: a tinted gradient with a plate (or a head) in the middle. */
    internal fun jpeg(width: Int, height: Int, seed: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        val hue = seed * 0.137f % 1f
        g.paint = GradientPaint(0f, 0f, Color.getHSBColor(hue, 0.35f, 0.95f), width.toFloat(), height.toFloat(), Color.getHSBColor(hue, 0.7f, 0.55f))
        g.fillRect(0, 0, width, height)
        val size = minOf(width, height) * 2 / 3
        g.color = Color(250, 246, 238)
        g.fillOval((width - size) / 2, (height - size) / 2, size, size)
        g.color = Color.getHSBColor((hue + 0.5f) % 1f, 0.6f, 0.7f)
        g.fillOval((width - size / 2) / 2, (height - size / 2) / 2, size / 2, size / 2)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
