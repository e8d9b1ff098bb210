/*
 * Collects the ledger's binding flow into an ObserveBindingCollector. Invoke suspends for as long
 * as the flow keeps emitting.
 */
package com.pritefen.pos.offline

import com.pritefen.pos.offline.data.OfflineDatabase

class ObserveBindingJob(private val db: OfflineDatabase, private val activity: MainActivity) { suspend operator fun invoke() = db.ledger().observeBinding().collect(ObserveBindingCollector(activity)) }
