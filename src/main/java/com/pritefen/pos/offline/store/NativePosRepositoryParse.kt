/*
 * Builds a NativeBootstrap from a raw bootstrap map, using the current session's scope.
 */
package com.pritefen.pos.offline.store

internal fun parseBootstrapLocked(boot: Map<String, Any?>, current: NativeEmployeeSession): NativeBootstrap = NativeBootstrap.parse(boot, current.scope)
