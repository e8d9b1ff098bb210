/*
 * Checks a signed update envelope and turns it into a manifest. verify parses the outer JSON and
 * checks an RSA SHA-256 signature over the decoded payload bytes. It then enforces format, time
 * window, sequence, stage and field limits before building the data class. eligible compares a
 * verified manifest with the local installation, and every failed check throws from require.
 */
package com.pritefen.pos.offline.update

import com.pritefen.pos.offline.store.NativeJson
import com.pritefen.pos.offline.store.nativeList
import com.pritefen.pos.offline.store.nativeLong
import com.pritefen.pos.offline.store.nativeObject
import com.pritefen.pos.offline.store.nativeText
import okio.ByteString.Companion.decodeBase64
import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

data class NativeUpdateManifest(
    val version: String,
    val versionCode: Long,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val packageName: String,
    val signingSha256: String,
    val notes: String,
    val sequence: Long,
    val enabled: Boolean,
    val installationIds: List<String>,
) {
    /**
     * True only when enabled, strictly newer and listed: with installed code 41, versionCode 41
     * fails and 42 passes if the id is listed.
     */
    fun eligible(installationId: String, installedCode: Long): Boolean =
        enabled && versionCode > installedCode && installationId in installationIds

    companion object {
        const val ORIGIN: String = "https://updates.example"

        /**
         * Accepts only the fixed https host on the default port with no user info, query or
         * fragment; require throws IllegalArgumentException otherwise.
         */
        fun artifact(url: String): URI {
            val uri = URI(url)
            require(
                uri.scheme == "https" &&
                    uri.rawAuthority == "updates.example" &&
                    uri.port == -1 &&
                    uri.userInfo == null &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null,
            )
            val path = uri.rawPath
            // For example /downloads/android-preview3/app-1.2.apk matches, while a missing digit
            // after preview or an extra path segment fails.
            require(Regex("""/downloads/android-preview[0-9]+/[A-Za-z0-9._-]+\.apk""").matches(path))
            return uri
        }

        fun verify(
            envelope: String,
            spki: String,
            now: Long,
            minimumSequence: Long,
        ): NativeUpdateManifest {
            // The envelope is capped in UTF-8 bytes before any parsing work.
            require(envelope.toByteArray(Charsets.UTF_8).size <= 64 * 1024)
            val outer = nativeObject(NativeJson.parse(envelope))
            // decodeBase64 returns null for invalid base64, so the non-null assertion throws on a
            // malformed payload.
            val payload = nativeText(outer, "payload").decodeBase64()!!.toByteArray()
            require(payload.size <= 32 * 1024)
            val key = KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(spki.decodeBase64()!!.toByteArray()),
            )
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(key)
            verifier.update(payload)
            val signature = nativeText(outer, "signature").decodeBase64()!!.toByteArray()
            // The signature covers the raw payload bytes, so the payload JSON is parsed only after
            // it verifies.
            require(verifier.verify(signature)) { "UPDATE_SIGNATURE" }
            val value = nativeObject(NativeJson.parse(payload.toString(Charsets.UTF_8)))
            require(nativeLong(value, "format") == 1L &&
                nativeText(value, "platform") == "android" &&
                nativeLong(value, "apiVersion") == 1L)
            // Allow 5 minutes of clock skew and a validity window of at most 7 days.
            val issued = nativeLong(value, "issuedAt")
            // With now at 1000, issuedAt up to 1300 passes; expiresAt must exceed 1000 and lie at
            // most 604800 seconds after issuedAt.
            require(issued <= now + 300 &&
                nativeLong(value, "expiresAt") > now &&
                nativeLong(value, "expiresAt") - issued <= 604_800)
            val sequence = nativeLong(value, "sequence")
            // An equal sequence is accepted, so passing the last seen value allows the same
            // manifest again but rejects older ones.
            require(sequence >= minimumSequence)
            require(
                nativeText(value, "stage") == "test_machine" &&
                    value["commercialReleaseReady"] == false,
            )
            // A non-string element makes the cast throw.
            val ids = nativeList(value, "installationIds").map { it as String }
            require(ids.size <= 100 && ids.all { Regex("""[a-f0-9]{32}""").matches(it) })
            val url = nativeText(value, "url")
            artifact(url)
            val hash = nativeText(value, "sha256")
            val certificate = nativeText(value, "signingSha256")
            require(Regex("""[a-f0-9]{64}""").matches(hash) && Regex("""[a-f0-9]{64}""").matches(certificate))
            require(nativeText(value, "packageName") == "com.pritefen.pos.offline.preview")
            val size = nativeLong(value, "bytes")
            require(size in 1..64_000_000)
            val code = nativeLong(value, "versionCode")
            require(code in 1..2_147_483_647)
            val notes = nativeText(value, "notes")
            require(notes.length <= 2000)
            return NativeUpdateManifest(
                version = nativeText(value, "version"),
                versionCode = code,
                url = url,
                bytes = size,
                sha256 = hash,
                packageName = nativeText(value, "packageName"),
                signingSha256 = certificate,
                notes = notes,
                sequence = sequence,
                enabled = value["enabled"] == true,
                installationIds = ids,
            )
        }
    }
}
