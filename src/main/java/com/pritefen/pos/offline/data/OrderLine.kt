package com.pritefen.pos.offline.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/** One line of a local order; amounts are in minor units and the key is (orderId, lineId). */
@Entity(
    tableName = "order_lines",
    primaryKeys = ["orderId", "lineId"],
    foreignKeys = [ForeignKey(entity = LocalOrder::class, parentColumns = ["orderId"], childColumns = ["orderId"], onDelete = ForeignKey.RESTRICT)],
    indices = [Index("orderId")],
)
data class OrderLine(
    val orderId: String,
    val lineId: String,
    val nameSnapshot: String,
    val quantity: Int,
    val unitMinor: Long,
    val lineTotalMinor: Long,
)
