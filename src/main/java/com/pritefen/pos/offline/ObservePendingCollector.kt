package com.pritefen.pos.offline

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores each emitted pending count on the activity, then refreshes the connection and status
 * displays.
 */
class ObservePendingCollector(private val activity: MainActivity) : FlowCollector<Int> { override suspend fun emit(value: Int) { activity.pending = value; activity.refreshConnection(); activity.updateStatus() } }
