/*
 * Returns the DAO's recentPaid result unchanged, as a plain list.
 */
package com.pritefen.pos.offline

import com.pritefen.pos.offline.data.LocalOrder
import com.pritefen.pos.offline.data.OfflineDao

internal suspend fun loadRecentPaidOrders(dao: OfflineDao): List<LocalOrder> = dao.recentPaid()
