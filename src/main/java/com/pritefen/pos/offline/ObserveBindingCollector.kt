/*
 * Reacts to each emitted device binding by refreshing the connection and the status, then
 * recomputes whether checkout is enabled. The emitted value itself is not read.
 */
package com.pritefen.pos.offline

import com.pritefen.pos.offline.data.DeviceBinding
import kotlinx.coroutines.flow.FlowCollector

class ObserveBindingCollector(private val activity: MainActivity) : FlowCollector<DeviceBinding?> {
    override suspend fun emit(value: DeviceBinding?) {
        activity.refreshConnection(); activity.updateStatus()
        // The checkout button may not have been created yet
        val checkout = try { activity.checkout } catch (e: UninitializedPropertyAccessException) { null }
        // Checkout is enabled only when the screen is not busy, the total is above zero and the
        // connection state is ACTIVE.
        checkout?.isEnabled = !activity.busy && activity.draft.totalMinor > 0 && activity.connectionState == "ACTIVE"
    }
}
