/*
 * Tests NativeUpdateManifest.verify and artifact without Android. envelope() JSON-encodes a
 * payload and wraps it, base64-encoded, with a base64 SHA256withRSA signature. verify() checks
 * that envelope against the base64 public key of the same generated key pair, a fixed clock and a
 * minimum sequence. Each case changes fields of a baseline payload that verifies, and refused()
 * accepts any of three exception types, optionally with an exact message.
 */
package com.pritefen.pos.offline.update

import com.pritefen.pos.offline.store.NativeJson
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeUpdateManifestTest {
    /**
     * The window offsets below (86_400, 604_800) read as seconds against this clock.
     */
    private val now = 1_800_000_000L
    private val id = "0123456789abcdef0123456789abcdef"
    /**
     * PublicKey.getEncoded gives the X.509 SubjectPublicKeyInfo form for RSA; verify takes it
     * base64-encoded.
     */
    private val spki = Base64.getEncoder().encodeToString(feedKey.public.encoded)
    /**
     * This baseline passes every check; each case changes one or a few fields.
     */
    private val payload = mapOf(
        "format" to 1, "platform" to "android", "apiVersion" to 1, "issuedAt" to now, "expiresAt" to now + 86_400,
        "sequence" to 5, "stage" to "test_machine", "commercialReleaseReady" to false, "installationIds" to listOf(id),
        "url" to "https://updates.example/downloads/android-preview1021/pos-1021.apk", "sha256" to "a".repeat(64),
        "signingSha256" to "b".repeat(64), "packageName" to "com.pritefen.pos.offline.preview", "bytes" to 4096,
        "versionCode" to 1021, "version" to "0.1.0-native-preview.21", "notes" to "Fixes", "enabled" to true,
    )

    /**
     * `signed` lets the signature cover a different map than the payload that is sent, which
     * imitates a payload altered after signing.
     */
    private fun envelope(changes: Map<String, Any?> = emptyMap(), key: KeyPair = feedKey, signed: Map<String, Any?>? = null): String {
        fun bytes(map: Map<String, Any?>) = NativeJson.encode(map).toByteArray()
        val body = bytes(payload + changes)
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(key.private); update(signed?.let(::bytes) ?: body); sign() }
        val base64 = Base64.getEncoder()
        return NativeJson.encode(mapOf("payload" to base64.encodeToString(body), "signature" to base64.encodeToString(signature)))
    }

    /**
     * `minimum` is the lowest sequence accepted; the baseline's sequence is 5.
     */
    private fun verify(changes: Map<String, Any?> = emptyMap(), minimum: Long = 0) = NativeUpdateManifest.verify(envelope(changes), spki, now, minimum)

    private fun refused(message: String? = null, block: () -> Unit) {
        val error = runCatching(block).exceptionOrNull()
        // A ClassCastException also counts, since a field of the wrong type may fail on a cast
        // rather than on a check.
        assertTrue("expected a refusal, got $error", error is IllegalArgumentException || error is IllegalStateException || error is ClassCastException)
        message?.let { assertEquals(it, error!!.message) }
    }

    @Test
    fun signatureCoversThePayload() {
        val release = verify()
        assertEquals(listOf("0.1.0-native-preview.21", 1021L, 4096L, 5L, "Fixes"),
            listOf(release.version, release.versionCode, release.bytes, release.sequence, release.notes))
        refused("UPDATE_SIGNATURE") { NativeUpdateManifest.verify(envelope(key = otherKey), spki, now, 0) }
        // The body says 1022 but the signature covers the baseline's 1021, so the signature check
        // refuses it.
        refused("UPDATE_SIGNATURE") { NativeUpdateManifest.verify(envelope(mapOf("versionCode" to 1022), signed = payload), spki, now, 0) }
        // Refused although correctly signed; the case does not pin which limit rejects it.
        refused { NativeUpdateManifest.verify(envelope(mapOf("notes" to "x".repeat(70_000))), spki, now, 0) }
    }

    @Test
    fun validityWindowAndSequence() {
        // Issuance up to 300 s ahead of the clock and a window of exactly 604_800 s pass; the next
        // three lines each go one step past a limit.
        verify(mapOf("issuedAt" to now + 300, "expiresAt" to now + 300 + 604_800))
        refused { verify(mapOf("issuedAt" to now + 301)) }
        // An expiry equal to now is already refused.
        refused { verify(mapOf("expiresAt" to now)) }
        // Still valid now, but the window is 604_801 s, one second over the limit.
        refused { verify(mapOf("issuedAt" to now - 10, "expiresAt" to now - 10 + 604_801)) }
        // An equal sequence passes again; an older one is refused.
        assertEquals(5L, verify(minimum = 5).sequence)
        refused { verify(minimum = 6) }
    }

    @Test
    fun artifactUrlOnlyOnTheFeedsDownloads() {
        assertEquals("/downloads/android-preview1021/pos-1021.apk", NativeUpdateManifest.artifact(payload["url"] as String).path)
        // Each URL differs from the accepted form in one way: http, an explicit port, user info,
        // another host, a query, a fragment, a folder without "android-", a non-.apk file, or a
        // dot segment. Both artifact() and a full verify() must refuse it.
        listOf(
            "http://updates.example/downloads/android-preview1021/pos.apk",
            "https://updates.example:443/downloads/android-preview1021/pos.apk",
            "https://user@updates.example/downloads/android-preview1021/pos.apk",
            "https://updates.example.net/downloads/android-preview1021/pos.apk",
            "https://updates.example/downloads/android-preview1021/pos.apk?x=1",
            "https://updates.example/downloads/android-preview1021/pos.apk#x",
            "https://updates.example/downloads/preview1021/pos.apk",
            "https://updates.example/downloads/android-preview1021/pos.zip",
            "https://updates.example/downloads/android-preview1021/../pos.apk",
        ).forEach { url -> refused { NativeUpdateManifest.artifact(url) }; refused { verify(mapOf("url" to url)) } }
    }

    @Test
    fun installationIdsAndEligibility() {
        val release = verify()
        // eligible takes the installed versionCode: 1020 is below the release's 1021, so it
        // qualifies, while an equal 1021 does not.
        assertTrue(release.eligible(id, 1020))
        assertFalse(release.eligible(id, 1021))
        assertFalse(release.eligible("f".repeat(32), 1020))
        assertFalse(verify(mapOf("enabled" to false)).eligible(id, 1020))
        // The string "true" still verifies, but only a real boolean makes the release eligible.
        assertFalse(verify(mapOf("enabled" to "true")).eligible(id, 1020))
        assertFalse(verify(mapOf("installationIds" to emptyList<String>())).eligible(id, 1020))
        // One hundred ids, repeats allowed, is the largest list accepted; 101 is refused.
        verify(mapOf("installationIds" to List(100) { id }))
        refused { verify(mapOf("installationIds" to List(101) { id })) }
        // Ids must be lowercase hex strings; uppercase or a number is refused.
        refused { verify(mapOf("installationIds" to listOf(id.uppercase()))) }
        refused { verify(mapOf("installationIds" to listOf(12345))) }
    }

    @Test
    fun otherFieldsMustMatchThisApp() {
        // A list of pairs, not a map, so "bytes" and "versionCode" each appear twice, testing both
        // ends: 0 and 64_000_001 bytes, and versionCode 0 and 2_147_483_648, one past
        // Int.MAX_VALUE.
        listOf(
            "format" to 2, "platform" to "ios", "apiVersion" to 2, "stage" to "production", "commercialReleaseReady" to true,
            "packageName" to "com.pritefen.pos.offline", "sha256" to "A".repeat(64), "signingSha256" to "b".repeat(63),
            "bytes" to 0, "bytes" to 64_000_001, "versionCode" to 0, "versionCode" to 2_147_483_648L, "notes" to "x".repeat(2001),
        ).forEach { change -> refused { verify(mapOf(change)) } }
    }

    companion object {
        /**
         * Two 2048-bit RSA key pairs are made once per class and shared by all tests.
         */
        private fun rsa() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        private val feedKey = rsa()
        private val otherKey = rsa()
    }
}
