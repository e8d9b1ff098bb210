/*
 * Runs one paired sale end to end. After pairing, two dishes totalling 7.00 USD are checked out,
 * the saved notice with zero change is confirmed, and the test waits until the sync server holds
 * an event whose payload mentions the order. The stored JSON payload is parsed to check the total
 * in minor units and the line names. The test then checks the refresh action, the status line and
 * the way back to the paired ledger from the welcome screen.
 */
package com.pritefen.pos.offline

import com.pritefen.pos.offline.store.NativeJson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.SyncServer

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PairedSellingJobTest {
    @Test
    fun sellTwoDishesSettleRefreshAndComeBackToThePairedLedger() {
        val screen = PairedScreen()
        screen.pair()
        screen.tap("鱼肉阿莫克")
        screen.tap("冰咖啡")
        assertTrue(screen.texts().contains(screen.string(R.string.total) + " 7.00 USD"))
        screen.tap(R.string.cash_checkout)
        // No amount is typed, so the amount received follows the 7.00 total and the change is
        // 0.00.
        assertEquals(
            screen.string(R.string.paired_saved_notice) + "\n\n" + screen.string(R.string.cash_change, "0.00", "USD"),
            org.robolectric.Shadows.shadowOf(screen.dialog()!!).message.toString(),
        )
        screen.confirm()
        val paid = runBlocking { screen.app.pairedDatabase.ledger().recentPaid().single() }
        // Matches the order ID inside the raw payload text, because the local event is not read
        // here.
        screen.settle { SyncServer.storedEvents().any { paid.orderId in it.payload } }
        val stored = NativeJson.parse(SyncServer.storedEvents().single { paid.orderId in it.payload }.payload) as Map<*, *>
        // 700 minor units is 7.00 USD.
        assertEquals(700L, (stored["totalMinor"] as Number).toLong())
        assertEquals(setOf("鱼肉阿莫克", "冰咖啡"), (stored["lines"] as List<*>).map { (it as Map<*, *>)["nameSnapshot"] }.toSet())

        screen.tap(R.string.refresh_and_upload)
        // Refreshing only schedules an upload, and the status still reads active and uploaded.
        assertEquals(screen.string(R.string.upload_scheduled), ShadowToast.getTextOfLatestToast())
        assertEquals(screen.string(R.string.connection_active) + " · " + screen.string(R.string.uploaded), screen.status())

        screen.tap(R.string.return_welcome)
        assertTrue(screen.texts().contains(screen.string(R.string.welcome_title)))
        screen.tap(R.string.use_paired_ledger)
        assertTrue(screen.app.pairedMode)
        assertTrue(screen.texts().containsAll(listOf("鱼肉阿莫克", screen.string(R.string.paired_notice))))
        assertEquals(screen.string(R.string.connection_active) + " · " + screen.string(R.string.uploaded), screen.status())
    }
}
