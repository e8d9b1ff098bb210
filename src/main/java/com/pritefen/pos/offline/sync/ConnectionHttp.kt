/*
 * Sends JSON requests to the server API through one OkHttp client that does not follow redirects,
 * keeps no cookies, does not retry and has fixed timeouts. request builds the URL with
 * TrustedServerPolicy.endpoint, adds a checked bearer token and a size-capped POST body when they
 * are given, and then reads the reply through BoundedResponse. Error replies get a smaller read
 * cap and are thrown as ConnectionFailure.
 */
package com.pritefen.pos.offline.sync

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ConnectionHttp {
    /**
     * One client per instance; the 35-second call timeout limits the whole exchange, even if
     * connect, write and read each stay within their own limits.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cookieJar(CookieJar.NO_COOKIES)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .build()

    suspend fun request(path: String, token: String?, body: String? = null): String = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url(TrustedServerPolicy.endpoint("/client-test/api$path").toString())
            .header("Accept", "application/json")
        if (token != null) {
            // The token must be exactly 64 lowercase hex characters, otherwise
            // IllegalArgumentException is thrown before any network call.
            require(token.matches(Regex("[0-9a-f]{64}")))
            requestBuilder.header("Authorization", "Bearer $token")
        }
        if (body != null) {
            // The limit counts UTF-8 bytes, not characters: 512000 ASCII characters pass, but
            // 256001 two-byte characters (512002 bytes) fail.
            require(body.toByteArray(Charsets.UTF_8).size <= 512000)
            requestBuilder.post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        // Redirects are never followed, so a 3xx reply reaches this code and is rejected here.
        client.newCall(requestBuilder.build()).execute().use { response ->
            if (response.code in 300..399) throw ConnectionFailure("REDIRECT_REJECTED")
            val responseBody = response.body ?: throw ConnectionFailure("EMPTY_RESPONSE")
            val bytes = BoundedResponse.read(
                responseBody.byteStream(),
                if (response.isSuccessful) BoundedResponse.HARD_LIMIT_BYTES else 16384,
                responseBody.contentLength(),
            )
            val text = BoundedResponse.utf8(bytes)
            if (!response.isSuccessful) {
                // Use the server's error code when it is well-formed, otherwise fall back to the HTTP status.
                val code = try {
                    (WireJson.parse(text) as? Map<*, *>)?.get("errorCode") as? String
                } catch (e: Exception) {
                    null
                }?.takeIf { it.matches(Regex("[A-Z0-9_]{1,80}")) } ?: "HTTP_${response.code}"
                throw ConnectionFailure(code, response.code >= 500 || response.code == 429 || response.code == 408)
            }
            // The content type is checked only for successful replies.
            require(responseBody.contentType()?.subtype == "json") { "INVALID_CONTENT_TYPE" }
            text
        }
    }
}
