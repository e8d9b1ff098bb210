/*
 * IOException whose message is always RESPONSE_TOO_LARGE, so any handler for IOException also
 * catches it.
 */
package com.pritefen.pos.offline.sync

import java.io.IOException

class ResponseLimitExceeded : IOException("RESPONSE_TOO_LARGE")
