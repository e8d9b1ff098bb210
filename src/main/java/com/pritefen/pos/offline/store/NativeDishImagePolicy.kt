/*
 * Validates a dish image reference through chained checks inside runCatching, so any failed check
 * or parse error gives null; relative paths are joined to the server origin before the origin and
 * path checks.
 */
package com.pritefen.pos.offline.store

import java.net.URI

internal object NativeDishImagePolicy {
    /**
     * Accepts only menu images of the given store served from the server's own origin;
     * any rejected or malformed value yields null.
     */
    fun resolve(server: NativeServerConfig, scope: NativeScope, value: String?): NativeDishImageRequest? =
        runCatching {
            // The scope must come from this server's API base.
            require(scope.serverBase == server.apiBase)
            val raw = value?.trim() ?: error("IMAGE_EMPTY")
            require(raw.length in 1..1000 && '\\' !in raw && '%' !in raw)
            val parsed = URI(raw)
            require(parsed.rawQuery == null && parsed.rawFragment == null && parsed.userInfo == null)
            val image = if (parsed.isAbsolute) parsed else {
                // Only root-relative paths are joined, since "//host/x" would name another
                // authority.
                require(raw.startsWith("/") && !raw.startsWith("//"))
                URI(server.origin + raw)
            }
            require(image.scheme == URI(server.origin).scheme && image.rawAuthority == URI(server.origin).rawAuthority)
            val serverPath = URI(server.address).rawPath
            val path = image.rawPath
            val prefixes = listOf(
                "/assets/upload/menu/${scope.storeId}/",
                "$serverPath/assets/upload/menu/${scope.storeId}/",
            ).distinct()
            // The path must sit under this store's menu folder, either at the origin root or under
            // the server address's path.
            val relative = prefixes.firstNotNullOfOrNull { prefix ->
                path.takeIf { path!!.startsWith(prefix) }?.removePrefix(prefix)
            } ?: error("IMAGE_PATH")
            // Only library images carry an expected hash, taken from their 64-hex file name.
            val match = Regex("library/([a-f0-9]{64})\\.jpg").matchEntire(relative)
            require(match != null || Regex("(?:[a-f0-9]{32}|[a-f0-9]{64})\\.(?:jpg|jpeg|png|webp)").matches(relative))
            NativeDishImageRequest(scope, image, match?.groupValues?.get(1))
        }.getOrNull()
}
