/*
 * Stand-in, not product code: the member side of the store server stand-in (StoreServer): member
 * lookup, identity challenges (mode 0 none, 1 a photo that staff confirm, 2 the member's own device,
 * which this stand-in approves when staff next poll it), member photos, and the wallet debit of the
 * "member" command.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.math.BigDecimal
import stubs.StoreServer.Refused
import stubs.StoreServer.invalid
import stubs.StoreServer.long
import stubs.StoreServer.text

internal object StoreMembers {
    class Member(val id: Long, val code: String, val name: String, var balanceMinor: Long, val pin: String?, val mode: Int,
                 val photoId: Long? = null, val deviceId: Long? = null)
    class Challenge(val id: String, val token: String, val member: Member, val employeeId: Long, val orderId: Long, val amountMinor: Long) {
        private val expiresAt = System.currentTimeMillis() + 90_000
        var status = "pending"
        val state get() = if (status in setOf("pending", "verified") && System.currentTimeMillis() >= expiresAt) "expired" else status
    }

    private val members = listOf(
        Member(501, "M1001", "Chan Dara", 100_00, "246810", 0),
        Member(502, "M1002", "Srey Pov", 80_00, null, 1, photoId = 9001),
        Member(503, "M1003", "Vannak", 60_00, null, 2, deviceId = 77),
        Member(504, "M1004", "Bopha", 1_50, "135790", 0),
    )
    private val challenges = HashMap<String, Challenge>()
    private val photos = HashMap<Long, ByteArray>()

    fun seed() = members.forEach { m -> m.photoId?.let { photos[it] = StoreServer.jpeg(240, 300, m.id.toInt()) } }

    fun print() = members.forEach {
        println("  member ${it.code} ${it.name}  balance ${BigDecimal.valueOf(it.balanceMinor, 2)} USD" + (it.pin?.let { pin -> "  PIN $pin" } ?: "") +
            when (it.mode) { 1 -> "  photo check"; 2 -> "  device check (approved when polled)"; else -> "" })
    }

    fun balance(code: String) = members.single { it.code == code }.balanceMinor

    fun route(ex: HttpExchange, s: StoreServer.Session, path: String, get: Boolean) {
        if (ex.requestHeaders.getFirst("X-Pritefen-Staff-Scope") == null) throw Refused(403, "NATIVE_POS_SCOPE")
        val challenge = { id: String -> challenges[id]?.takeIf { it.employeeId == s.employee.id } ?: throw Refused(404, "NATIVE_MEMBER_CHALLENGE_NOT_FOUND") }
        when {
            path == "/members/lookup" && get -> {
                val m = members.firstOrNull { it.code == StoreServer.query(ex, "code")?.trim() } ?: throw Refused(404, "NATIVE_MEMBER_NOT_FOUND")
                StoreServer.json(ex, 200, mapOf("member" to mapOf("id" to m.id, "memberCode" to m.code, "name" to m.name, "currency" to "USD",
                    "balance" to BigDecimal.valueOf(m.balanceMinor, 2), "paymentPinRequired" to (m.pin != null))))
            }
            path == "/member-identity/challenges" && !get -> create(ex, s)
            path.startsWith("/member-identity/photos/") && get -> {
                val id = path.substringAfterLast('/').toLongOrNull()
                // A photo is shown only to the employee holding a live photo check of that member.
                if (challenges.values.none { it.member.photoId == id && it.employeeId == s.employee.id && it.state in setOf("pending", "verified") }) {
                    throw Refused(404, "NATIVE_MEMBER_PHOTO_UNAVAILABLE")
                }
                ex.responseHeaders.set("Cache-Control", "no-store")
                StoreServer.send(ex, 200, "image/jpeg", photos.getValue(id!!))
            }
            path.endsWith("/confirm") && !get -> {
                val c = challenge(path.removeSuffix("/confirm").substringAfterLast('/'))
                if (c.member.mode != 1) throw Refused(409, "NATIVE_MEMBER_MANUAL_NOT_ALLOWED")
                if (c.state == "pending") c.status = "verified"
                if (c.state != "verified") throw Refused(410, "NATIVE_MEMBER_CHALLENGE_EXPIRED")
                StoreServer.json(ex, 200, mapOf("ok" to true, "challengeId" to c.id, "status" to "verified"))
            }
            path.startsWith("/member-identity/challenges/") && get -> {
                val c = challenge(path.substringAfterLast('/'))
                // The member's phone answers the prompt: a device check is approved when staff poll it.
                if (c.member.mode != 1 && c.state == "pending") c.status = "verified"
                StoreServer.json(ex, 200, mapOf("challengeId" to c.id, "status" to c.state))
            }
            else -> throw Refused(404, "NOT_FOUND")
        }
    }

    private fun create(ex: HttpExchange, s: StoreServer.Session) {
        val body = StoreServer.body(ex)
        val member = members.firstOrNull { it.id == body.long("memberId") } ?: throw Refused(404, "NATIVE_MEMBER_NOT_FOUND")
        @Suppress("UNCHECKED_CAST") val context = body["context"] as? Map<String, Any?> ?: invalid()
        val order = StoreServer.orders[context.long("resourceId")]?.takeIf { it.status in setOf("open", "sent") } ?: throw Refused(409, "NATIVE_POS_ORDER_STATE")
        if (context["operation"] != "pos_wallet_debit" || context["currency"] != "USD" || context.long("amountMinor") != order.total) {
            throw Refused(409, "NATIVE_MEMBER_ORDER_CHANGED")
        }
        if (member.balanceMinor < order.total) throw Refused(422, "NATIVE_MEMBER_BALANCE")
        if (member.mode == 0) return StoreServer.json(ex, 200, mapOf("required" to false, "mode" to 0))
        val c = Challenge(StoreServer.hex(16), StoreServer.hex(32), member, s.employee.id, order.id, order.total).also { challenges[it.id] = it }
        StoreServer.json(ex, 200, mapOf("required" to true, "mode" to member.mode, "challengeId" to c.id, "token" to c.token, "status" to "pending",
            "expiresIn" to 90) + (member.photoId?.let { mapOf("avatarUrl" to "/api/member-identity/photos/$it") } ?: emptyMap()) +
            (member.deviceId?.let { mapOf("deviceId" to it) } ?: emptyMap()))
    }

    /** Checks the member tender and credentials of a "member" command and debits the balance; nothing changes on a refusal. */
    fun pay(s: StoreServer.Session, order: StoreServer.Order, tender: Map<String, Any?>, credentials: Map<String, Any?>?) {
        if (tender.keys != setOf("method", "memberCode", "currency", "amountMinor") || tender["method"] != "member") invalid()
        val member = members.firstOrNull { it.code == tender.text("memberCode").trim() } ?: throw Refused(422, "NATIVE_MEMBER_NOT_FOUND")
        if (tender["currency"] != "USD" || tender.long("amountMinor") != order.total) throw Refused(422, "NATIVE_MEMBER_AMOUNT")
        val proof = challenges.values.firstOrNull { it.token == credentials?.get("memberIdentityToken") }
        if (member.mode != 0 && (proof == null || proof.member !== member || proof.employeeId != s.employee.id || proof.orderId != order.id ||
                proof.amountMinor != order.total || proof.state != "verified")) throw Refused(422, "NATIVE_MEMBER_IDENTITY")
        if (member.pin != null && credentials?.get("paymentPin") != member.pin) throw Refused(422, "NATIVE_MEMBER_PIN")
        if (member.balanceMinor < order.total) throw Refused(422, "NATIVE_MEMBER_BALANCE")
        // A proof is spent by the payment it allowed.
        if (member.mode != 0) proof!!.status = "consumed"
        member.balanceMinor -= order.total
    }
}
