/*
 * Stand-in, not product code: replaces the vendor's update feed at https://updates.example.
 * feedBase + "android.json" answers an envelope whose payload is signed (SHA256withRSA) by this
 * stand-in's own key (update-feed-key.pem; its public half is in assets/native-update-trust.json).
 * /downloads/android-previewN/NAME.apk answers a minimal APK (a binary manifest only, signed with
 * APK Signature Scheme v2 by update-apk-signer.pem) whose size and sha256 the payload gives.
 */
package stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.time.LocalDateTime
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object UpdateFeed {
    const val FEED_PATH = "/native-preview/android.json"
    private const val PACKAGE = "com.pritefen.pos.offline.preview"
    private const val ANDROID = "http://schemas.android.com/apk/res/android"
    private const val RSA_SHA256 = 0x0103

    @Volatile var version = "0.1.0-native-preview.20"
    @Volatile var versionCode = 1020L
    @Volatile var notes = "Stand-in release."
    val installationIds: MutableList<String> = CopyOnWriteArrayList()
    @Volatile var sequence = 1L
    @Volatile var enabled = true
    /** expiresAt - issuedAt; the client accepts at most 7 days. */
    @Volatile var validSeconds = 86_400L
    @Volatile var signWithOtherKey = false
    /** How many times the APK was served (a test hook). */
    @Volatile var downloads = 0
    /** Payload fields written over the ones above (e.g. "url", "stage", "issuedAt"). */
    val overrides: MutableMap<String, Any> = ConcurrentHashMap()

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val feedKey by lazy { privateKey(pem("update-feed-key.pem", "PRIVATE KEY")) }
    private val otherKey by lazy {
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
    }
    private val signerKey by lazy { privateKey(pem("update-apk-signer.pem", "PRIVATE KEY")) }
    /** DER of the APK signer's certificate: the installed app must carry the same signer. */
    val signerCertificate: ByteArray by lazy { pem("update-apk-signer.pem", "CERTIFICATE") }
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        StubHttps.serve("updates.example", ::handle)
        started = true
        println("update feed: https://updates.example$FEED_PATH version $version ($versionCode), ids $installationIds")
    }

    val apkPath get() = "/downloads/android-preview$versionCode/pos-offline-$versionCode.apk"

    fun envelope(): String {
        val apk = apk()
        val now = System.currentTimeMillis() / 1000
        val payload = linkedMapOf<String, Any>(
            "format" to 1, "platform" to "android", "apiVersion" to 1,
            "issuedAt" to now, "expiresAt" to now + validSeconds, "sequence" to sequence,
            "stage" to "test_machine", "commercialReleaseReady" to false,
            "installationIds" to installationIds.toList(), "url" to "https://updates.example$apkPath",
            "sha256" to hex(sha256(apk)), "signingSha256" to hex(sha256(signerCertificate)),
            "packageName" to PACKAGE, "bytes" to apk.size, "versionCode" to versionCode,
            "version" to version, "notes" to notes, "enabled" to enabled,
        ).apply { putAll(overrides) }
        val bytes = gson.toJson(payload).toByteArray()
        val signature = sign(if (signWithOtherKey) otherKey else feedKey, bytes)
        val base64 = Base64.getEncoder()
        return gson.toJson(mapOf(
            "payload" to base64.encodeToString(bytes), "signature" to base64.encodeToString(signature),
        ))
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            val (status, type, body) = when {
                exchange.requestMethod != "GET" -> Triple(405, "text/plain", "method not allowed".toByteArray())
                path == FEED_PATH -> Triple(200, "application/json", envelope().toByteArray())
                path == apkPath -> Triple(200, "application/vnd.android.package-archive", apk()).also { downloads++ }
                else -> Triple(404, "text/plain", "not found".toByteArray())
            }
            println("update feed: ${exchange.requestMethod} $path -> $status")
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }

    /** The same fields always give the same bytes, so the feed's size and sha256 hold for the download. */
    private fun apk(): ByteArray {
        val manifest = binaryManifest()
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml").apply {
                method = ZipEntry.STORED
                size = manifest.size.toLong()
                crc = CRC32().apply { update(manifest) }.value
                setTimeLocal(LocalDateTime.of(2025, 1, 1, 0, 0))
            })
            it.write(manifest)
        }
        return signV2(zip.toByteArray())
    }

    // Android's binary XML: <manifest package versionCode versionName><uses-sdk/><application/></manifest>
    private fun binaryManifest(): ByteArray {
        val strings = listOf("versionCode", "versionName", "minSdkVersion", "targetSdkVersion", "hasCode",
            "android", ANDROID, "package", "manifest", "uses-sdk", "application", PACKAGE, version)
        val ids = intArrayOf(0x0101021b, 0x0101021c, 0x0101020c, 0x01010270, 0x0101000c)
        val text = strings.map { u16(it.length) + it.toByteArray(Charsets.UTF_16LE) + u16(0) }
        val offsets = text.runningFold(0) { at, it -> at + it.size }.dropLast(1)
        val data = text.reduce(ByteArray::plus).let { it + ByteArray(-it.size and 3) }
        val pool = chunk(1, u32(strings.size, 0, 0, 28 + 4 * strings.size, 0), u32(*offsets.toIntArray()) + data)
        val ns = 6
        fun attr(name: Int, type: Int, value: Int, raw: Int = -1) =
            u32(if (name < 5) ns else -1, name, raw) + u16(8) + byteArrayOf(0, type.toByte()) + u32(value)
        fun start(name: Int, vararg attrs: ByteArray) = chunk(0x0102, u32(1, -1), u32(-1, name) +
            u16(20) + u16(20) + u16(attrs.size) + u16(0) + u16(0) + u16(0) + attrs.fold(ByteArray(0), ByteArray::plus))
        fun end(name: Int) = chunk(0x0103, u32(1, -1), u32(-1, name))
        val body = pool + chunk(0x0180, ByteArray(0), u32(*ids)) + chunk(0x0100, u32(1, -1), u32(5, ns)) +
            start(8, attr(0, 0x10, versionCode.toInt()), attr(1, 0x03, 12, 12), attr(7, 0x03, 11, 11)) +
            start(9, attr(2, 0x10, 26), attr(3, 0x10, 34)) + end(9) +
            start(10, attr(4, 0x12, 0)) + end(10) + end(8) + chunk(0x0101, u32(1, -1), u32(5, ns))
        return chunk(3, ByteArray(0), body)
    }

    // APK Signature Scheme v2: a signing block before the central directory, over 1 MiB chunk digests
    private fun signV2(zip: ByteArray): ByteArray {
        val eocd = zip.size - 22
        val directory = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16)
        val chunks = listOf(0 to directory, directory to eocd, eocd to zip.size).flatMap { (from, to) ->
            (from until to step (1 shl 20)).map { at ->
                val piece = zip.copyOfRange(at, minOf(to, at + (1 shl 20)))
                sha256(byteArrayOf(0xa5.toByte()) + u32(piece.size) + piece)
            }
        }
        val digest = sha256(byteArrayOf(0x5a) + u32(chunks.size) + chunks.reduce(ByteArray::plus))
        val signed = lp(lp(u32(RSA_SHA256) + lp(digest))) + lp(lp(signerCertificate)) + lp(ByteArray(0))
        val publicKey = CertificateFactory.getInstance("X.509")
            .generateCertificate(signerCertificate.inputStream()).publicKey.encoded
        val signer = lp(signed) + lp(lp(u32(RSA_SHA256) + lp(sign(signerKey, signed)))) + lp(publicKey)
        val value = lp(lp(signer))
        val pairs = u32(4 + value.size, 0) + u32(0x7109871a) + value
        val size = pairs.size + 24
        val block = u32(size, 0) + pairs + u32(size, 0) + "APK Sig Block 42".toByteArray()
        return zip.copyOfRange(0, directory) + block + zip.copyOfRange(directory, eocd + 16) +
            u32(directory + block.size) + zip.copyOfRange(eocd + 20, zip.size)
    }

    private fun chunk(type: Int, header: ByteArray, body: ByteArray) =
        u32(type or ((8 + header.size) shl 16), 8 + header.size + body.size) + header + body
    private fun lp(bytes: ByteArray) = u32(bytes.size) + bytes
    private fun u16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())
    private fun u32(vararg values: Int) = ByteBuffer.allocate(4 * values.size).order(ByteOrder.LITTLE_ENDIAN)
        .apply { values.forEach { putInt(it) } }.array()
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun sign(key: PrivateKey, bytes: ByteArray) =
        Signature.getInstance("SHA256withRSA").run { initSign(key); update(bytes); sign() }
    private fun privateKey(der: ByteArray) = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
    private fun pem(name: String, kind: String) = Base64.getMimeDecoder().decode(
        File("stubs", name).readText().substringAfter("-----BEGIN $kind-----").substringBefore("-----END $kind-----"))
}
