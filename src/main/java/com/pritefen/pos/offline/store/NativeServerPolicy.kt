/*
 * Builds and checks API URIs against one fixed HTTPS base with no port. It also decides whether an
 * image URI lies under that host's storage path. Its path allowlist is narrower than the one in
 * `NativeServerConfig`.
 */
package com.pritefen.pos.offline.store

import java.net.URI

object NativeServerPolicy {
    const val BASE = "https://store.example/native-pos-test/api"
    private val paths = Regex("""/(?:auth/(?:login|logout)|session|native-pos/(?:bootstrap|tables|commands|orders/[1-9][0-9]*))""")
    fun endpoint(path: String, locale: String? = null): URI {
        require(paths.matches(path)) { "NATIVE_ENDPOINT_REJECTED" }; require(locale == null || locale in NativeDishNames.locales)
        return URI(BASE + path + if (locale == null) "" else "?locale=$locale").also(::verify)
    }
    fun verify(uri: URI) {
        require(uri.scheme == "https" && uri.rawAuthority == "store.example" && uri.port == -1 && uri.userInfo == null && uri.rawFragment == null && uri.rawPath.startsWith("/native-pos-test/api") && paths.matches(uri.rawPath.removePrefix("/native-pos-test/api")) && (uri.rawQuery == null || uri.rawQuery in NativeDishNames.locales.map { "locale=$it" })) { "NATIVE_ENDPOINT_REJECTED" }
    }
    /**
     * The character class allows dots, so the separate ".." test is what rejects parent-directory
     * segments.
     */
    fun image(uri: URI): Boolean = uri.scheme == "https" && uri.rawAuthority == "store.example" && uri.port == -1 && uri.userInfo == null && uri.rawFragment == null && uri.rawQuery == null && Regex("""/native-pos-test/storage/[A-Za-z0-9_./-]+""").matches(uri.rawPath) && !uri.rawPath.contains("..")
}
