/*
 * Checks the member payment rules with no screen involved. The areas are: how a
 * NativeMemberChallenge is parsed, changes status and expires; how a NativeMemberCheckout is
 * matched against the current order and the wallet; how a stored member operation is recovered;
 * and how NativeMemberCredentials are format-checked, redacted, cleared and turned into transport
 * maps. Fixed values for scope, revision, member, challenge id and token feed small builders.
 * fails asserts that a block throws IllegalStateException or IllegalArgumentException and, when a
 * message is given, that the message matches exactly.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.domain.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MemberRulesTest {
    private val scope = NativeScope(7, 21)
    private val revision = "a".repeat(64)
    /**
     * A USD member holding 10,000 minor units, the limit that checkout(10_001) goes past.
     */
    private val member = NativeMember(501, "M1001", "Chan Dara", Currency.USD, 10_000, true)
    private val id = "b".repeat(32)
    /**
     * A 64-character lowercase hex token, the form credentialLimits shows is accepted as proof.
     */
    private val token = "c".repeat(64)

    /**
     * With a null message only the exception type is checked. A block that does not throw fails
     * the type assertion, because error is then null.
     */
    private fun fails(message: String?, block: () -> Unit) {
        val error = runCatching(block).exceptionOrNull()
        assertTrue("expected a failure", error is IllegalStateException || error is IllegalArgumentException)
        message?.let { assertEquals(it, error!!.message) }
    }

    /**
     * Builds a pending challenge with a 90 second lifetime, parsed at now; required is true for
     * any mode other than 0. The extra pairs override entries because Map plus replaces existing
     * keys.
     */
    private fun challenge(mode: Int, now: Long = System.nanoTime(), vararg extra: Pair<String, Any?>) = NativeMemberChallenge.parse(
        mapOf("required" to (mode != 0), "mode" to mode.toLong(), "challengeId" to id, "token" to token, "status" to "pending",
            "expiresIn" to 90L, "avatarUrl" to "/api/member-identity/photos/42", "deviceId" to 77L) + extra, now)

    /**
     * An order with id 9 at table 3, USD, total 450, sharing the fixed revision. Its last argument
     * carries the memberCheckoutAllowed flag that requireCurrent checks.
     */
    private fun order(status: String = "open", total: Long = 450, allowed: Boolean = true) = NativeOrder(9, "001", null, 3, "A1", status,
        revision, Currency.USD, total, emptyList(), true, true, true, true, false, null, mapOf("memberCheckoutAllowed" to allowed))

    /**
     * A checkout of amount for order 9 at table 3, built against the same revision as order().
     */
    private fun checkout(amount: Long = 450) = NativeMemberCheckout(scope, member, 9, 3, revision, amount, Currency.USD)

    @Test
    fun challengeStatesAndExpiry() {
        // Mode 0 needs no check: it can pay at once, without a token.
        assertEquals(mapOf("paymentPin" to "246810"), challenge(0).credentials("246810").transport())
        val photo = challenge(1)
        // The photo id comes from the last segment of the avatar path, 42 here.
        assertEquals(42L, photo.photoId)
        // A photo challenge yields no credentials while it is unverified, whether freshly parsed
        // or set back to pending.
        fails("NATIVE_MEMBER_CHALLENGE_UNVERIFIED") { photo.credentials(null) }
        photo.status("pending")
        fails("NATIVE_MEMBER_CHALLENGE_UNVERIFIED") { photo.credentials(null) }
        photo.status("verified")
        assertEquals(mapOf("memberIdentityToken" to token), photo.credentials(null).transport())
        // The token must not appear when the challenge is printed.
        assertFalse(photo.toString().contains(token))
        // Expiry: 90 seconds after parsing, no status and no credentials.
        val timed = challenge(1, 0).apply { status("verified", 0) }
        // 90 seconds is 90_000_000_000 ns. The challenge is live strictly before that instant and
        // dead at it.
        assertTrue(timed.live(89_999_999_999) && !timed.live(90_000_000_000))
        // Credentials are still given one nanosecond before expiry.
        timed.credentials(null, 89_999_999_999)
        fails("NATIVE_MEMBER_CHALLENGE_UNVERIFIED") { timed.credentials(null, 90_000_000_000) }
        fails("NATIVE_MEMBER_CHALLENGE_EXPIRED") { timed.status("verified", 90_000_000_000) }
        // A terminal status wipes the token; clear() drops the verification.
        listOf("expired", "failed", "consumed").forEach { terminal ->
            val device = challenge(2).apply { status("verified") }
            fails("NATIVE_MEMBER_CHALLENGE_EXPIRED") { device.status(terminal) }
            fails("NATIVE_MEMBER_CHALLENGE_UNVERIFIED") { device.credentials(null) }
        }
        challenge(3).apply { status("verified"); clear() }.let { fails("NATIVE_MEMBER_CHALLENGE_UNVERIFIED") { it.credentials(null) } }
        // A status outside the known ones is refused.
        fails(null) { challenge(1).status("approved") }
        // What the server may answer.
        fails(null) { challenge(1, 0, "mode" to 0L) }
        fails(null) { challenge(1, 0, "status" to "verified") }
        fails(null) { challenge(1, 0, "expiresIn" to 91L) }
        fails(null) { challenge(1, 0, "token" to token.uppercase()) }
        fails(null) { challenge(2, 0, "deviceId" to null) }
        fails(null) { challenge(1, 0, "avatarUrl" to null) }
        // An absolute URL to another host is refused with its own message.
        fails("NATIVE_MEMBER_PHOTO_PATH") { challenge(1, 0, "avatarUrl" to "https://elsewhere.example/api/member-identity/photos/42") }
        // A map with little more than a mode fails as invalid.
        fails("NATIVE_MEMBER_CHALLENGE_INVALID") { NativeMemberChallenge.parse(mapOf("mode" to 1L)) }
    }

    @Test
    fun checkoutMustMatchTheCurrentOrder() {
        val current = checkout()
        // The check passes with the same scope, an order that allows member checkout in open or
        // sent status, and both boolean arguments true.
        current.requireCurrent(scope, order(), true, true)
        current.requireCurrent(scope, order("sent"), true, true)
        // Each case breaks one condition: a false flag, another scope, checkout disallowed, or a
        // completed order. All of them give the same message.
        listOf<() -> Unit>(
            { current.requireCurrent(scope, order(), false, true) },
            { current.requireCurrent(NativeScope(7, 22), order(), true, true) },
            { current.requireCurrent(scope, order(), true, false) },
            { current.requireCurrent(scope, order(allowed = false), true, true) },
            { current.requireCurrent(scope, order("completed"), true, true) },
        ).forEach { fails("NATIVE_MEMBER_NOT_ALLOWED", it) }
        // A changed total or revision means the order has moved on since the checkout was built.
        fails("NATIVE_MEMBER_ORDER_CHANGED") { current.requireCurrent(scope, order(total = 500), true, true) }
        fails("NATIVE_MEMBER_ORDER_CHANGED") { current.requireCurrent(scope, order().copy(revision = "d".repeat(64)), true, true) }
        // The wallet must cover the amount in the order's currency; KHR in whole hundreds.
        fails("NATIVE_MEMBER_BALANCE") { checkout(10_001) }
        // A KHR amount against a USD wallet is refused even though 450 would fit.
        fails("NATIVE_MEMBER_BALANCE") { NativeMemberCheckout(scope, member, 9, 3, revision, 450, Currency.KHR) }
        val riel = member.copy(currency = Currency.KHR, balanceMinor = 1_000_000)
        // With a 1,000,000 KHR wallet, 1500 is a whole number of hundreds and passes, while 1550
        // is not and fails.
        NativeMemberCheckout(scope, riel, 9, 3, revision, 1500, Currency.KHR)
        fails(null) { NativeMemberCheckout(scope, riel, 9, 3, revision, 1550, Currency.KHR) }
    }

    @Test
    fun recoveryTakesOnlyTheOriginalOperation() {
        // The body a member operation stores: order, table, revision and the checkout payload,
        // with no credentials in it.
        val body = mapOf("orderId" to 9L, "tableId" to 3L, "expectedRevision" to revision, "payload" to checkout().payload())
        val operation = NativeOperation.prepare(scope, "member", body)
        // The member code is read back from the tender in the stored payload.
        assertEquals("M1001", NativeMemberCheckout.originalMemberCode(operation))
        // Rebuilds the checkout for the given member from the stored operation alone.
        val original = NativeMemberCheckout.original(scope, member, operation)
        assertEquals(listOf(9L, 3L, 450L), listOf(original.orderId, original.tableId, original.amountMinor))
        // Only an uncertain operation can be recovered; an acknowledged one is refused.
        original.requireOriginal(operation.copy(state = "UNCERTAIN"))
        fails(null) { original.requireOriginal(operation.copy(state = "ACKED")) }
        // Scope and table must match the original. A different amount is reported as a changed
        // order.
        fails(null) { original.requireOriginal(NativeOperation.prepare(NativeScope(7, 22), "member", body)) }
        fails(null) { original.requireOriginal(NativeOperation.prepare(scope, "member", body + ("tableId" to 4L))) }
        fails("NATIVE_MEMBER_ORDER_CHANGED") { original.requireOriginal(NativeOperation.prepare(scope, "member", body + ("payload" to checkout(400).payload()))) }
        // Recovering for a member other than the one stored is refused.
        fails("NATIVE_MEMBER_ORDER_CHANGED") { NativeMemberCheckout.original(scope, member.copy(code = "M1002"), operation) }
        // A single extra key in the tender makes the payload unreadable as a member payment.
        val extra = mapOf("tenders" to listOf(checkout().payload().nativeList("tenders").single().nativeObject() + ("note" to "x")))
        fails(null) { NativeMemberCheckout.originalMemberCode(NativeOperation.prepare(scope, "member", body + ("payload" to extra))) }
        // Only member operations yield a member code.
        fails(null) { NativeMemberCheckout.originalMemberCode(NativeOperation.prepare(scope, "cash", body)) }
    }

    @Test
    fun credentialLimits() {
        // A six-digit PIN with a leading zero is accepted together with a token.
        NativeMemberCredentials("012345", token)
        // A PIN must be exactly six digits: five, seven, a letter or a leading space all fail.
        listOf("12345", "1234567", "12a456", " 123456").forEach { fails("NATIVE_MEMBER_PIN") { NativeMemberCredentials(it) } }
        // Proof must be 64 lowercase hex characters: 63 characters, uppercase, or a non-hex letter
        // fail.
        listOf("c".repeat(63), token.uppercase(), "g".repeat(64)).forEach { fails("NATIVE_MEMBER_PROOF") { NativeMemberCredentials(null, it) } }
        // Empty credentials transport as an empty map.
        assertEquals(emptyMap<String, Any>(), NativeMemberCredentials().transport())
        val credentials = NativeMemberCredentials("246810", null)
        assertEquals(mapOf("paymentPin" to "246810"), credentials.transport())
        // After clear, the credentials cannot be sent at all.
        credentials.clear()
        fails("NATIVE_MEMBER_CREDENTIALS_CLEARED") { credentials.transport() }
        assertEquals("NativeMemberCredentials(redacted)", NativeMemberCredentials("246810", token).toString())
        // Secrets are found at any depth, so none reaches a stored operation.
        assertTrue(NativeMemberCredentials.containsSecret(listOf(mapOf("a" to mapOf("memberIdentityToken" to "x")))))
        assertFalse(NativeMemberCredentials.containsSecret(mapOf("pin" to "246810", "list" to listOf("paymentPin"))))
        // prepare refuses a body that holds a credentials map, however deeply it is nested.
        fails("NATIVE_DURABLE_CREDENTIAL_REJECTED") {
            NativeOperation.prepare(scope, "member", mapOf("orderId" to 9L, "tableId" to 3L, "expectedRevision" to revision,
                "payload" to mapOf("memberCredentials" to mapOf("paymentPin" to "246810"))))
        }
        val operation = NativeOperation.prepare(scope, "cash", mapOf("orderId" to 9L, "tableId" to 3L, "expectedRevision" to revision, "payload" to emptyMap<String, Any>()))
        // Credentials can go only on a member operation's envelope; a cash operation refuses them.
        fails("NATIVE_MEMBER_CREDENTIAL_ACTION") { operation.transportEnvelope(scope, NativeMemberCredentials("246810")) }
    }
}
