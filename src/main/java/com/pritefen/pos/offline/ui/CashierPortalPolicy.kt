/*
 * Builds and checks the URI of the cashier web page on the configured server. It refuses loopback
 * hosts both before and after NativeServerConfig.parse, and only accepts an endpoint with the
 * server's scheme and authority, no user info or fragment, the fixed path, and a supported lang
 * query.
 */
package com.pritefen.pos.offline.ui

import com.pritefen.pos.offline.store.NativeServerConfig
import java.net.URI

object CashierPortalPolicy {
    const val PATH = "/index.html"

    fun parse(address: String): NativeServerConfig {
        // An address that URI cannot parse, or one with no host, yields null here. A null passes
        // the next check and is left to NativeServerConfig.parse.
        val candidate = runCatching { URI(address.trim().trimEnd('/')).host?.lowercase() }
            .getOrNull()
        require(candidate != "localhost" && candidate != "0.0.0.0" && candidate?.startsWith("127.") != true) {
            "CASHIER_ANDROID_LOOPBACK"
        }
        val server = NativeServerConfig.parse(address)
        // The host is checked again on the parsed origin, so the rule holds for the address the
        // config actually keeps.
        val host = URI(server.origin).host.lowercase()
        require(host != "localhost" && host != "0.0.0.0" && !host.startsWith("127.")) {
            "CASHIER_ANDROID_LOOPBACK"
        }
        return server
    }

    fun endpoint(server: NativeServerConfig, language: String): URI {
        // For example, language "en" gives origin + "/index.html?lang=en", and "zh" gives
        // "?lang=zh-CN".
        val endpoint = URI("${server.origin}$PATH?lang=${UiLanguages.webLocale(language)}")
        verify(server, endpoint)
        return endpoint
    }

    fun verify(server: NativeServerConfig, endpoint: URI) {
        val origin = URI(server.origin)
        require(
            origin.host != "localhost" && origin.host != "0.0.0.0" &&
                !origin.host.startsWith("127.")
        ) { "CASHIER_ANDROID_LOOPBACK" }
        // These are the only accepted raw queries, one per UI code, such as "lang=zh-CN" or
        // "lang=km".
        val allowedQuery = UiLanguages.codes.map { "lang=${UiLanguages.webLocale(it)}" }
        require(
            endpoint.scheme == origin.scheme &&
                endpoint.rawAuthority == origin.rawAuthority &&
                endpoint.userInfo == null &&
                endpoint.rawFragment == null &&
                endpoint.rawPath == PATH &&
                endpoint.rawQuery in allowedQuery
        ) { "CASHIER_ENDPOINT_REJECTED" }
    }

}
