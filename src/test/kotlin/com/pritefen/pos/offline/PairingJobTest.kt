/*
 * Checks pairing in two steps. A fixed 32-character code is refused with PAIR_CODE_INVALID, paired
 * mode stays off and the welcome screen remains. The code issued by SyncServer then turns paired
 * mode on and shows an active, uploaded status and the paired menu with its prices. It also stores
 * an ACTIVE binding whose device ID equals the local device's instance ID.
 */
package com.pritefen.pos.offline

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PairingJobTest {
    @Test
    fun wrongCodeIsRefusedThenTheIssuedCodePairsAndOpensThePairedLedger() {
        val screen = PairedScreen()
        screen.pair("0123456789abcdef0123456789abcdef")
        assertTrue(screen.texts().contains(screen.string(R.string.operation_failed) + " (PAIR_CODE_INVALID)"))
        assertFalse(screen.app.pairedMode)
        assertTrue(screen.texts().contains(screen.string(R.string.welcome_title)))

        screen.pair()
        assertTrue(screen.app.pairedMode)
        assertEquals(screen.string(R.string.connection_active) + " · " + screen.string(R.string.uploaded), screen.status())
        assertTrue(screen.texts().containsAll(listOf("鱼肉阿莫克", "5.50 USD", "冰咖啡", "1.50 USD")))
        val binding = runBlocking { screen.app.pairedDatabase.ledger().binding()!! }
        assertEquals("ACTIVE", binding.state)
        assertEquals(runBlocking { screen.app.pairedDatabase.ledger().device()!!.instanceId }, binding.deviceId)
    }
}
