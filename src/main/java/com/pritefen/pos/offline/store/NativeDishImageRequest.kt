/*
 * Describes one image download and derives its cache path from hashes of the scope key and URI.
 */
package com.pritefen.pos.offline.store

import java.net.URI

internal data class NativeDishImageRequest(
    val scope: NativeScope,
    val uri: URI,
    val expectedSha256: String?,
) {
    val directoryKey: String get() = NativeJson.sha256(scope.key)
    val fileKey: String get() = NativeJson.sha256(uri.toASCIIString())
    val key: String get() = "$directoryKey/$fileKey"
}
