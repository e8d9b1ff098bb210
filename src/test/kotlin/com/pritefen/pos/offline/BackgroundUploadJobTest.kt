/*
 * Checks that the paired app uploads in the background. Opening the app must already have enqueued
 * a unique periodic recovery work. A cash sale made after pairing must then reach the sync server,
 * be marked acknowledged in the local ledger and leave a push work that succeeded, all without
 * tapping any upload button.
 */
package com.pritefen.pos.offline

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.SyncServer

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundUploadJobTest {
    @Test
    fun appStartSchedulesSyncAndAPairedSaleReachesTheServerWithoutATap() {
        val screen = PairedScreen()
        val work = WorkManager.getInstance(screen.app)
        val recovery = work.getWorkInfosForUniqueWork("pritefen-paired-recovery").get().single()
        // 15 * 60_000 ms is 900,000 ms, so the recovery work repeats every 15 minutes.
        assertEquals(15 * 60_000L, recovery.periodicityInfo!!.repeatIntervalMillis)

        screen.pair()
        screen.tap("高棉米线")
        screen.tap(R.string.cash_checkout)
        screen.confirm()
        val dao = screen.app.pairedDatabase.ledger()
        val event = runBlocking { dao.eventForOrder(dao.recentPaid().single().orderId)!! }
        // Settles until the status line ends with the uploaded label. No refresh is tapped, so
        // only scheduled work can bring the event to the server.
        screen.settle { screen.status().endsWith(screen.string(R.string.uploaded)) }

        val stored = SyncServer.storedEvents().single { it.eventId == event.eventId }
        assertEquals(event.payloadSha256, stored.payloadSha256)
        assertEquals(event.sequence, stored.sequence)
        val acked = runBlocking { dao.eventForOrder(event.orderId)!! }
        // State and cursor are paired so that one assertion shows both: the local row must be
        // ACKED and must hold the cursor the server returned for the stored event.
        assertEquals("ACKED" to stored.cursor, acked.state to acked.serverCursor)
        assertEquals(0, screen.activity.pending)
        val push = work.getWorkInfosForUniqueWork("pritefen-paired-push").get()
        // The unique push work can list several entries, and at least one of them must have
        // SUCCEEDED.
        assertNotNull(push.lastOrNull { it.state == WorkInfo.State.SUCCEEDED })
    }
}
