package com.pritefen.pos.offline.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A settled sale waiting for upload: PENDING until the server's receipt makes it ACKED, or
 * BLOCKED with a reason code when it needs review. One event per order and per sequence.
 */
@Entity(
    tableName = "outbox",
    foreignKeys = [ForeignKey(entity = LocalOrder::class, parentColumns = ["orderId"], childColumns = ["orderId"], onDelete = ForeignKey.RESTRICT)],
    indices = [Index(value = ["sequence"], unique = true), Index(value = ["orderId"], unique = true)],
)
data class OutboxEvent(
    @PrimaryKey val eventId: String,
    val orderId: String,
    val sequence: Long,
    val canonicalJson: String,
    val payloadSha256: String,
    val state: String = "PENDING",
    val serverCursor: Long? = null,
    val reasonCode: String? = null,
)
