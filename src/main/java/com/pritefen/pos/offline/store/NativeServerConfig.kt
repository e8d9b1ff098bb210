/*
 * Turns a typed server address into a normalized API base and then builds and checks request URIs
 * against that base. `parse` screens the text, scheme, host, port and path, and lets plain HTTP
 * through only for private or loopback IPv4 hosts. It then rebuilds the base so it always ends in
 * "/api" or "/native-pos-test/api". `endpoint` joins an allowlisted path with at most one query
 * parameter and passes the result to `verify`. `verify` repeats the scheme, authority, path and
 * query checks on any URI. Two configs are equal when their bases match.
 */
package com.pritefen.pos.offline.store

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The constructor is private, so every instance comes from `parse` and holds an already normalized
 * base.
 */
class NativeServerConfig private constructor(val apiBase: String) {
    /**
     * Numeric IDs must be positive with no leading zero, and challenge IDs must be exactly 32
     * lowercase hex characters, optionally followed by "/confirm".
     */
    private val paths = Regex("""/(?:health|auth/(?:login|logout|change-password)|session|native-pos/(?:bootstrap|tables|commands|orders/[1-9][0-9]*)|members/lookup|member-identity/(?:challenges(?:/[a-f0-9]{32}(?:/confirm)?)?|photos/[1-9][0-9]*))""")
    val origin: String get() = URI(apiBase).let { "${it.scheme}://${it.rawAuthority}" }; val address: String get() = apiBase.removeSuffix("/api"); val localHttp: Boolean get() = URI(apiBase).scheme == "http"
    fun endpoint(path: String, locale: String? = null, memberCode: String? = null): URI {
        // A member code is required exactly when the path is "/members/lookup", and a locale is
        // then not allowed, so a lookup without a code fails here.
        require(paths.matches(path)) { "NATIVE_ENDPOINT_REJECTED" }; require(locale == null || locale in NativeDishNames.locales); require((path == "/members/lookup") == (memberCode != null) && (memberCode == null || locale == null))
        // The locale goes in unencoded because it has already been matched against the supported
        // set, and the code is passed through `NativeMember.code` before encoding.
        return URI(apiBase + path + when { memberCode != null -> "?code=${URLEncoder.encode(NativeMember.code(memberCode), "UTF-8")}"; locale != null -> "?locale=$locale"; else -> "" }).also(::verify)
    }
    fun verify(uri: URI) {
        // The path is taken relative to the base path, so a URI for another base or with a query
        // that doesn't fit its path is rejected.
        val base = URI(apiBase); require(uri.scheme == base.scheme && uri.rawAuthority == base.rawAuthority && uri.userInfo == null && uri.rawFragment == null && uri.rawPath.startsWith(base.rawPath) && paths.matches(uri.rawPath.removePrefix(base.rawPath)) && validQuery(uri.rawPath.removePrefix(base.rawPath), uri.rawQuery)) { "NATIVE_ENDPOINT_REJECTED" }
    }
    // A member lookup must carry exactly one canonically encoded code; other paths allow only a supported locale.
    private fun validQuery(path: String, query: String?): Boolean = when (path) {
        "/members/lookup" -> query != null && query.startsWith("code=") && query.length <= 125 && '&' !in query && runCatching { URLEncoder.encode(NativeMember.code(URLDecoder.decode(query.removePrefix("code="), "UTF-8")), "UTF-8") == query.removePrefix("code=") }.getOrDefault(false)
        else -> query == null || query in NativeDishNames.locales.map { "locale=$it" }
    }
    /**
     * Equality and hashing depend only on `apiBase`, so two addresses that normalize to the same
     * base compare equal.
     */
    override fun equals(other: Any?) = other is NativeServerConfig && other.apiBase == apiBase
    override fun hashCode() = apiBase.hashCode()
    companion object {
        const val DEFAULT_BASE = "https://store.example/api"
        fun parse(address: String): NativeServerConfig {
            val text = address.trim().trimEnd('/'); require(text.length in 8..240 && '\\' !in text && '%' !in text) { "NATIVE_INVALID_SERVER" }
            // Any parse failure is reported as the same invalid-server error.
            val uri = try { URI(text) } catch (e: Exception) { throw IllegalArgumentException("NATIVE_INVALID_SERVER") }
            // A port of -1 means none was given, and port 0 is refused; only four path forms are
            // accepted.
            val scheme = uri.scheme?.lowercase(); val host = uri.host?.lowercase(); require(scheme in setOf("http", "https") && !host.isNullOrBlank() && uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.port in -1..65535 && uri.port != 0 && uri.rawPath in setOf("", "/api", "/native-pos-test", "/native-pos-test/api")) { "NATIVE_INVALID_SERVER" }
            // The host must be lowercase DNS-label text, which also excludes bracketed IPv6
            // literals.
            require(Regex("""[a-z0-9](?:[a-z0-9-]*[a-z0-9])?(?:\.[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)*""").matches(host!!)) { "NATIVE_INVALID_SERVER" }
            val ipv4 = Regex("""[0-9.]+""").matches(host); val octets = if (ipv4) host.split('.').map { it.toIntOrNull() } else emptyList(); if (ipv4) require(octets.size == 4 && octets.all { it != null && it in 0..255 } && octets.joinToString(".") == host) { "NATIVE_INVALID_SERVER" }
            // Plain HTTP is only accepted for loopback and private IPv4 ranges.
            val privateIp = octets.size == 4 && when { octets[0] == 10 -> true; octets[0] == 127 -> true; octets[0] == 192 && octets[1] == 168 -> true; octets[0] == 172 -> octets[1] in 16..31; else -> false }
            if (scheme != "https") require(privateIp) { "NATIVE_HTTP_REQUIRES_LAN" }
            return NativeServerConfig("$scheme://$host${if (uri.port == -1) "" else ":${uri.port}"}${if (uri.rawPath.startsWith("/native-pos-test")) "/native-pos-test/api" else "/api"}")
        }
    }
}
