/*
 * Single-row menu snapshot: key 1 means each save overwrites the previous bootstrap JSON.
 */
package com.pritefen.pos.offline.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "menu_cache")
data class MenuCache(
    @PrimaryKey val singleton: Int = 1,
    val revision: String,
    val bootstrapJson: String,
    val savedAtMillis: Long,
)
