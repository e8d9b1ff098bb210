/*
 * Builds the help tutorials URI on the configured server and checks it. The endpoint must keep the
 * server's scheme and authority, have no user info or fragment, use the fixed path, and carry one
 * of the supported lang queries.
 */
package com.pritefen.pos.offline.ui

import com.pritefen.pos.offline.store.NativeServerConfig
import java.net.URI

object SupportPortalPolicy {
    const val PATH = "/help-tutorials/index.html"

    fun endpoint(server: NativeServerConfig, language: String): URI {
        val endpoint = URI("${server.origin}$PATH?lang=${UiLanguages.webLocale(language)}")
        verify(server, endpoint)
        return endpoint
    }

    fun verify(server: NativeServerConfig, endpoint: URI) {
        val origin = URI(server.origin)
        // The accepted queries are the same as for the cashier page, for example "lang=zh-CN" for
        // both "zh" and any unknown code.
        val allowedQuery = UiLanguages.codes.map { "lang=${UiLanguages.webLocale(it)}" }
        require(endpoint.scheme == origin.scheme &&
            endpoint.rawAuthority == origin.rawAuthority &&
            endpoint.userInfo == null && endpoint.rawFragment == null &&
            endpoint.rawPath == PATH && endpoint.rawQuery in allowedQuery
        ) { "SUPPORT_ENDPOINT_REJECTED" }
    }
}
