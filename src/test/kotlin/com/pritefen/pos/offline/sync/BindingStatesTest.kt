/*
 * Robolectric tests for how the paired device's binding state reacts to sync failures. Each test
 * pairs a device, records a cash sale into the outbox, then makes the SyncServer stub fail the
 * next call with a chosen status and code. It checks the binding state in the ledger DAO, the
 * outbox event's state and whether cash, pull and pairing are still allowed. The second test
 * drives the same path through the screen for a revoked device.
 */
package com.pritefen.pos.offline.sync

import com.pritefen.pos.offline.PairedScreen
import com.pritefen.pos.offline.R
import com.pritefen.pos.offline.domain.CashLine
import com.pritefen.pos.offline.domain.Currency
import com.pritefen.pos.offline.security.DeviceCredentialVault
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.SyncServer

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BindingStatesTest {
    /**
     * Runs the suspend call to completion and returns the thrown exception, failing if none or
     * another type is thrown.
     */
    private fun <E : Exception> failing(type: Class<E>, call: suspend () -> Any?): E = assertThrows(type) { runBlocking { call() } }

    @Test
    fun authorizationFailuresAskToPairAgainRetryableOnesChangeNothingARejectedEventPutsTheDeviceInReview() {
        val screen = PairedScreen().apply { pair(); awaitSync() }
        val connection = screen.app.connection
        val dao = screen.app.pairedDatabase.ledger()
        val state = { runBlocking { dao.binding()!!.state } }
        // One cash sale of 550 paid with 1000 creates the outbox event that the pushes below
        // carry.
        val event = runBlocking {
            val ledger = screen.app.pairedLedger
            val order = ledger.draft(Currency.USD).orderId
            ledger.addLine(order, CashLine("Fish amok", 1, 550))
            ledger.settleCash(order, 1000)
        }

        // 503 is retryable. The binding stays ACTIVE and the sale stays PENDING for a later push.
        SyncServer.failNext(503, "SERVICE_UNAVAILABLE")
        assertTrue(failing(ConnectionFailure::class.java) { connection.pushOnce() }.retryable)
        assertEquals("ACTIVE", state())
        assertEquals("PENDING", runBlocking { dao.eventForOrder(event.orderId)!!.state })

        // Both 401 codes move the binding to AUTH_REQUIRED. After that, cash and pull are refused
        // locally, pushOnce returns true instead of throwing, and a new pair code restores ACTIVE
        // for the next round.
        for (code in listOf("DEVICE_UNAUTHORIZED", "DEVICE_EXPIRED")) {
            SyncServer.failNext(401, code)
            assertEquals(code, failing(ConnectionFailure::class.java) { connection.pull() }.message)
            assertEquals("AUTH_REQUIRED", state())
            assertEquals("DEVICE_REAUTHORIZE_REQUIRED", failing(IllegalStateException::class.java) { connection.requireCash() }.message)
            assertEquals("AUTH_REQUIRED", failing(IllegalStateException::class.java) { connection.pull() }.message)
            assertTrue(runBlocking { connection.pushOnce() })
            runBlocking { connection.pair(SyncServer.issuePairCode()) }
            assertEquals("ACTIVE", state())
        }

        // A credential missing from the vault asks to pair again too, and leaves the sale pending.
        val vault = DeviceCredentialVault(screen.app)
        // With the stored credential erased, the next pull fails as DEVICE_UNAUTHORIZED and needs
        // re-pairing.
        vault.forgetCredential()
        assertEquals("DEVICE_UNAUTHORIZED", failing(ConnectionFailure::class.java) { connection.pull() }.message)
        assertEquals("AUTH_REQUIRED", state())
        runBlocking { connection.pair(SyncServer.issuePairCode()) }
        vault.forgetCredential()
        failing(ConnectionFailure::class.java) { connection.pushOnce() }
        assertEquals("AUTH_REQUIRED" to "PENDING", state() to runBlocking { dao.eventForOrder(event.orderId)!!.state })
        runBlocking { connection.pair(SyncServer.issuePairCode()) }

        // A sequence mismatch is not retryable. The binding goes to REVIEW and the event is
        // BLOCKED with the server's code as its reason.
        SyncServer.failNext(409, "SEQUENCE_MISMATCH")
        assertFalse(failing(ConnectionFailure::class.java) { connection.pushOnce() }.retryable)
        assertEquals("REVIEW", state())
        assertEquals("BLOCKED" to "SEQUENCE_MISMATCH", runBlocking { dao.eventForOrder(event.orderId)!!.let { it.state to it.reasonCode } })
        assertTrue(runBlocking { connection.pushOnce() })
        // While in REVIEW, pairing is refused, and the blocked sale never reached the server.
        assertEquals("SYNC_REVIEW_REQUIRED", failing(IllegalStateException::class.java) { connection.pair(SyncServer.issuePairCode()) }.message)
        assertTrue(SyncServer.storedEvents().none { it.eventId == event.eventId })
    }

    @Test
    fun aRevokedDeviceForgetsItsCredentialShowsItAndCannotPairAgain() {
        val screen = PairedScreen().apply { pair(); awaitSync() }
        // The refresh button makes the stub answer 403 DEVICE_REVOKED.
        SyncServer.failNext(403, "DEVICE_REVOKED")
        screen.tap(R.string.refresh_and_upload)
        // The status line joins the revoked notice and the upload notice with " · ".
        assertEquals(screen.string(R.string.connection_revoked) + " · " + screen.string(R.string.uploaded), screen.status())
        assertEquals("REVOKED", runBlocking { screen.app.pairedDatabase.ledger().binding()!!.state })
        // Revocation erases the stored credential.
        assertNull(DeviceCredentialVault(screen.app).readCredential("any"))

        screen.tap(R.string.return_welcome)
        // Pairing again after revocation still shows the revoked notice and does not switch the
        // app into paired mode.
        screen.pair()
        assertTrue(screen.texts().contains(screen.string(R.string.connection_revoked)))
        assertFalse(screen.app.pairedMode)
    }
}
