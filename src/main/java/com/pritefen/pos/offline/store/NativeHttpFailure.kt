/*
 * An exception carrying an optional HTTP status and a code, which is also its message.
 */
package com.pritefen.pos.offline.store

class NativeHttpFailure(
    val status: Int?,
    val code: String,
) : Exception(code)
