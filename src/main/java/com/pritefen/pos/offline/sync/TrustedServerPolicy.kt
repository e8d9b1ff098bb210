/*
 * Builds endpoint URIs only on the fixed ORIGIN. The path must match the /client-test/api/ pattern
 * with no "//". verify then rechecks the parsed URI's scheme, host, authority, port, user info,
 * query, fragment and path. Any mismatch throws IllegalArgumentException("UNTRUSTED_ENDPOINT").
 */
package com.pritefen.pos.offline.sync

import java.net.URI

internal object TrustedServerPolicy {
    const val ORIGIN = "https://sync.vendor.example"

    fun endpoint(path: String): URI {
        require(path.matches(Regex("/client-test/api/[A-Za-z0-9_/-]+")) && path.contains("//").not()) {
            "UNTRUSTED_ENDPOINT"
        }
        return URI(ORIGIN + path).also(::verify)
    }

    fun verify(uri: URI) {
        val trusted = uri.scheme == "https" &&
            uri.host == "sync.vendor.example" &&
            uri.rawAuthority == "sync.vendor.example" &&
            uri.port == -1 &&
            uri.userInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.rawPath.matches(Regex("/client-test/api/[A-Za-z0-9_/-]+")) &&
            uri.rawPath.contains("//").not()
        require(trusted) { "UNTRUSTED_ENDPOINT" }
    }
}
