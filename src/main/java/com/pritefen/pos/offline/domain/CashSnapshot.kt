/*
 * Shared cash limits and event type; MAX_SEQUENCE equals Int.MAX_VALUE as a Long.
 */
package com.pritefen.pos.offline.domain

const val MAX_SEQUENCE = 2_147_483_647L

internal const val MAX_MINOR = 1_000_000_000_000L

internal const val MAX_LINES = 200

internal const val MAX_NAME_UTF8_BYTES = 600

const val CASH_EVENT_TYPE = "cash_sale_snapshot.v1"
