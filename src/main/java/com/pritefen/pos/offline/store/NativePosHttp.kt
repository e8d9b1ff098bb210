/*
 * Sends HTTP requests to one configured POS server and turns its answers into strings or image
 * bytes, with every failure raised as a NativeHttpFailure code. The current server config lives in
 * one field. A cookie jar keeps only the session cookies that this server sets for its own host.
 * JSON calls and member photos go through the main client. Dish images use a second client with no
 * cookie jar, shorter timeouts and a Cookie header built by hand. Every call runs on
 * Dispatchers.IO, refuses redirects and caps how many bytes it reads.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.sync.BoundedResponse
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class NativePosHttp(config: NativeServerConfig = NativeServerConfig.parse("https://pos.example/api")) {
    /**
     * Volatile so the IO threads running calls see a config that configure has just swapped in.
     */
    @Volatile
    var server: NativeServerConfig = config
        private set
    private val jar = object : CookieJar {
        private val values = LinkedHashMap<String, Cookie>()
        // Only host-only cookies set by the configured server itself are kept.
        @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            server.verify(URI(url.toString()))
            // Cookies that carry a Domain attribute or belong to another host are dropped. A
            // cookie with the same name and path replaces the stored one.
            cookies.filter { it.matches(url) && it.domain == url.host && it.hostOnly }.forEach { values["${it.name}:${it.path}"] = it }
        }
        @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> {
            server.verify(URI(url.toString()))
            // Expired cookies stay in the map but are filtered out here, so they are never sent.
            return values.values.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
        }
        @Synchronized fun clear() = values.clear()
        // Used only by image, whose client sends no cookies on its own. For example, stored
        // cookies a=1 and b=2 that match the URL give "a=1; b=2".
        @Synchronized fun imageCookies(request: NativeDishImageRequest): String {
            require(NativeDishImagePolicy.resolve(server, request.scope, request.uri.toString()) == request)
            val url = request.uri.toString().toHttpUrl()
            return values.values.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
                .joinToString("; ") { "${it.name}=${it.value}" }
        }
    }
    /**
     * With redirects turned off, a 3xx reply reaches the callers, which reject it. Failed
     * connections are not retried, and callTimeout caps each whole call at 35 seconds.
     */
    internal val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).cookieJar(jar).connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).callTimeout(35, TimeUnit.SECONDS).build()
    /**
     * newBuilder shares the connection pool with client but swaps in NO_COOKIES, so image cookies
     * come only from imageCookies.
     */
    private val imageClient = client.newBuilder().cookieJar(okhttp3.CookieJar.NO_COOKIES).connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).callTimeout(15, TimeUnit.SECONDS).build()
    fun forgetSession() = jar.clear()

    fun configure(config: NativeServerConfig) {
        // The jar is cleared before the switch, so a session from the old server is not carried
        // over to the new one.
        forgetSession()
        server = config
    }

    suspend fun image(request: NativeDishImageRequest): ByteArray = withContext(Dispatchers.IO) {
        // The request must equal what the policy resolves for the current server. This rejects a
        // request built under an earlier config.
        require(NativeDishImagePolicy.resolve(server, request.scope, request.uri.toString()) == request)
        val builder = Request.Builder().url(request.uri.toString()).header("Accept", "image/jpeg,image/png,image/webp")
        jar.imageCookies(request).takeIf { it.isNotEmpty() }?.let { builder.header("Cookie", it) }
        imageClient.newCall(builder.build()).execute().use { response ->
            if (response.code in 300..399) throw NativeHttpFailure(response.code, "NATIVE_REDIRECT_REJECTED")
            if (response.code != 200) throw NativeHttpFailure(response.code, "NATIVE_IMAGE_UNAVAILABLE")
            val body = response.body ?: throw NativeHttpFailure(response.code, "NATIVE_EMPTY_RESPONSE")
            // Parameters such as charset are cut off before the type check. Any other type fails
            // require.
            require(body.contentType()?.toString()?.substringBefore(';') in setOf("image/jpeg", "image/png", "image/webp"))
            val bytes = BoundedResponse.read(body.byteStream(), NativeDishImageStore.MAX_IMAGE_BYTES, body.contentLength())
            // Non-empty, and matching the expected SHA-256 digest when one is given.
            require(bytes.isNotEmpty() && request.expectedSha256?.let { MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { b -> "%02x".format(b) } == it } != false)
            // Checked again after the download, since configure may have run while the bytes were
            // loading.
            require(request.scope.serverBase == server.apiBase)
            bytes
        }
    }
    suspend fun checkConnection(): String {
        val health = NativeJson.parse(request("/health")).nativeObject()
        // A server counts as compatible only if it reports status ok, apiVersion 1 and database
        // connected.
        if (health["status"] != "ok" || health.nativeLong("apiVersion") != 1L || health["database"] != "connected") {
            throw NativeHttpFailure(null, "NATIVE_INCOMPATIBLE_SERVER")
        }
        return health.nativeText("appVersion")
    }
    suspend fun memberPhoto(scope: NativeScope, id: Long): ByteArray = withContext(Dispatchers.IO) {
        require(id > 0 && scope.serverBase == server.apiBase)
        // A snapshot of the config, compared again after the body has been read.
        val expected = server
        val url = expected.endpoint("/member-identity/photos/$id")
        client.newCall(Request.Builder().url(url.toString()).header("Accept", "image/jpeg").header("X-Pritefen-Staff-Scope", "${scope.storeId}:${scope.employeeId}").header("Cache-Control", "no-store").build()).execute().use { response ->
            if (response.code != 200) throw NativeHttpFailure(response.code, "NATIVE_MEMBER_PHOTO_UNAVAILABLE")
            val body = response.body ?: throw NativeHttpFailure(response.code, "NATIVE_EMPTY_RESPONSE")
            require(body.contentType()?.toString()?.substringBefore(';') == "image/jpeg")
            // Photos are capped at 1 MiB (1,048,576 bytes).
            val bytes = BoundedResponse.read(body.byteStream(), 1024 * 1024, body.contentLength())
            // The server must not have been reconfigured while the photo was loading.
            require(server == expected && bytes.isNotEmpty())
            bytes
        }
    }
    /**
     * Sends a GET, or a POST when body is given, to the path resolved by server.endpoint. On
     * success it returns the body as text.
     */
    suspend fun request(path: String, body: String? = null, csrf: String? = null, locale: String? = null, memberCode: String? = null, staffScope: NativeScope? = null): String = withContext(Dispatchers.IO) {
        val url = server.endpoint(path, locale, memberCode)
        val request = Request.Builder().url(url.toString()).header("Accept", "application/json")
        staffScope?.let {
            require(it.serverBase == server.apiBase)
            request.header("X-Pritefen-Staff-Scope", "${it.storeId}:${it.employeeId}")
        }
        csrf?.let {
            // The token must be exactly 64 lowercase hex characters.
            require(it.matches(Regex("[a-f0-9]{64}")))
            request.header("X-CSRF-Token", it)
        }
        body?.let {
            // The size is counted in UTF-8 bytes, not in characters.
            require(it.toByteArray().size <= 512_000)
            request.post(it.toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        try {
            client.newCall(request.build()).execute().use { response ->
                if (response.code in 300..399) throw NativeHttpFailure(response.code, "NATIVE_REDIRECT_REJECTED")
                val responseBody = response.body ?: throw NativeHttpFailure(response.code, "NATIVE_EMPTY_RESPONSE")
                // Error bodies are read only up to 16 KiB, which is enough to pull an error code
                // out of them.
                val limit = if (response.isSuccessful) BoundedResponse.HARD_LIMIT_BYTES else 16 * 1024
                val text = BoundedResponse.utf8(BoundedResponse.read(responseBody.byteStream(), limit, responseBody.contentLength()))
                if (!response.isSuccessful) {
                    // errorCode wins over code, and the value must match the pattern. A 503 with
                    // an HTML body gives no match and ends as HTTP_503.
                    val code = runCatching { NativeJson.parse(text).nativeObject().let { it["errorCode"] as? String ?: it["code"] as? String } }
                        .getOrNull()?.takeIf { it.matches(Regex("[A-Z0-9_]{1,80}")) }
                    throw NativeHttpFailure(response.code, code ?: "HTTP_${response.code}")
                }
                // The JSON content type is required only on success, since error bodies were
                // handled above.
                require(responseBody.contentType()?.subtype == "json") { "NATIVE_INVALID_CONTENT_TYPE" }
                text
            }
        } catch (error: NativeHttpFailure) { throw error } catch (_: SSLException) { throw NativeHttpFailure(null, "NATIVE_TLS_FAILED") } catch (_: IOException) { throw NativeHttpFailure(null, "NATIVE_CONNECTION_UNAVAILABLE") }
    }
}
