/*
 * An IOException carrying a failure code and a retry flag, which defaults to false.
 */
package com.pritefen.pos.offline.sync

import java.io.IOException

class ConnectionFailure(val code: String, val retryable: Boolean = false) : IOException(code)
