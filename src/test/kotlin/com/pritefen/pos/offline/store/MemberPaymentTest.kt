/*
 * Drives the point-of-sale screen under Robolectric through member wallet payments against the
 * stub store server, with one test per way a member is verified, plus refusals, a lost reply and
 * pausing. Each test starts with openPayment, which signs in, has another device put an order on
 * an idle table, refreshes, opens that table and then its member payment dialog. lookUp types a
 * member code and runs the lookup. press taps a dialog button and pumps the main looper until the
 * dialog's busy flag drops. paid submits and checks that the app and the server both show the
 * order completed and that the wallet fell by exactly the order total.
 */
package com.pritefen.pos.offline.store

import android.os.Looper
import android.widget.ImageView
import com.pritefen.pos.offline.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.StoreServer

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MemberPaymentTest : StoreScreenTest() {
    /**
     * Set only inside openPayment, so every test must call that first; pausingClosesTheDialog uses
     * it to drive the lifecycle.
     */
    private lateinit var screen: ActivityController<NativePosActivity>
    /**
     * Throws once the activity has dropped the dialog, so tests that expect it gone read
     * activity.memberDialog directly.
     */
    private val payment get() = activity.memberDialog!!

    /** Signs in, opens a table with a fried rice order (4.50 USD) from another device, and its member payment. */
    private fun openPayment(): NativeOrder {
        val code = StoreServer.idleTables(1).single()
        screen = Robolectric.buildActivity(NativePosActivity::class.java).setup()
        activity = screen.get()
        settle()
        signIn()
        val order = OtherDevice().create(tableId(code), 201)
        tap(R.string.store_refresh)
        tap(code)
        tap(R.string.member_pay_title)
        return order
    }

    /** Taps a button of the payment dialog and lets its work and the screen's finish. */
    private fun press(id: Int) {
        tap(id)
        // The wait is capped at 20 seconds. Each pass idles the main looper so that posted results
        // can land, and the short sleep spaces out the polls.
        val deadline = System.currentTimeMillis() + 20_000
        // A null dialog counts as not busy, so a press that closes the dialog ends the wait at
        // once.
        while (activity.memberDialog?.busy == true) {
            check(System.currentTimeMillis() < deadline) { "the payment did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        settle()
    }

    private fun lookUp(member: String): String {
        type(R.string.member_pay_code, member)
        press(R.string.member_pay_lookup)
        // The status line after a lookup tells which check the member needs: none, a photo, a
        // device check, or a balance that is too small.
        return payment.status.text.toString()
    }

    /**
     * before is the balance read ahead of paying. For the 450 minor unit order, the expected
     * balance is before − 450.
     */
    private fun paid(order: NativeOrder, member: String, before: Long) {
        press(R.string.member_pay_submit)
        assertNull(activity.memberDialog)
        assertEquals(string(R.string.store_action_confirmed), activity.message)
        assertEquals("completed", activity.order!!.status)
        assertEquals("completed", StoreServer.orderStatus(order.id))
        assertEquals(before - order.totalMinor, StoreServer.balanceMinor(member))
    }

    @Test
    fun payWithMemberAndPin() {
        val order = openPayment()
        val before = StoreServer.balanceMinor("M1001")
        // The amount to charge is shown with two decimals and its currency.
        assertTrue(string(R.string.member_pay_amount, "4.50", "USD") in texts())
        // M1001 needs no identity check, so only the PIN stands between lookup and payment.
        assertEquals(string(R.string.member_pay_no_identity), lookUp("M1001"))
        // The balance is shown in major units, so a before of 12345 minor units formats as 123.45.
        assertTrue(texts().containsAll(listOf("Chan Dara", string(R.string.member_pay_balance, "%.2f".format(before / 100.0), "USD"))))
        type(R.string.member_pay_pin, "246810")
        paid(order, "M1001", before)
    }

    @Test
    fun payWithAPhotoThatStaffConfirm() {
        val order = openPayment()
        val before = StoreServer.balanceMinor("M1002")
        assertEquals(string(R.string.member_pay_photo), lookUp("M1002"))
        val photo = views().filterIsInstance<ImageView>().single { it.contentDescription == string(R.string.member_pay_photo) }
        // By the time lookUp returns, the photo has been loaded into a drawable 240 wide.
        assertEquals(240, photo.drawable.intrinsicWidth)
        // Paying stays disabled until staff confirm the photo.
        assertFalse(payment.pay.isEnabled)
        press(R.string.member_pay_manual_confirm)
        assertEquals(string(R.string.member_pay_verified), payment.status.text)
        assertTrue(payment.pay.isEnabled)
        paid(order, "M1002", before)
    }

    @Test
    fun payWithADeviceCheck() {
        val order = openPayment()
        val before = StoreServer.balanceMinor("M1003")
        assertEquals(string(R.string.member_pay_device_wait), lookUp("M1003"))
        // This member is offered no fallback, so only the device check can unlock payment.
        assertTrue(string(R.string.member_pay_no_fallback) in texts())
        assertFalse(payment.pay.isEnabled)
        press(R.string.member_pay_device_check)
        assertEquals(string(R.string.member_pay_verified), payment.status.text)
        paid(order, "M1003", before)
    }

    @Test
    fun wrongPinOrTooSmallBalanceLeavesTheOrderOpen() {
        val order = openPayment()
        // Both balances are captured to prove that neither failed attempt moves money.
        val balances = listOf("M1001", "M1004").map(StoreServer::balanceMinor)
        // M1004's wallet cannot cover the order, so payment stays disabled for this member.
        assertEquals(string(R.string.member_pay_balance_invalid), lookUp("M1004"))
        assertFalse(payment.pay.isEnabled)
        lookUp("M1001")
        // A PIN of the wrong form only flags the field; nothing is sent.
        type(R.string.member_pay_pin, "12345")
        press(R.string.member_pay_submit)
        assertEquals(string(R.string.member_pay_pin), payment.pin.error)
        type(R.string.member_pay_pin, "135790")
        press(R.string.member_pay_submit)
        // A well-formed but wrong PIN is refused. The status shows the PIN prompt, paying is
        // disabled and the PIN field is emptied.
        assertEquals(string(R.string.member_pay_pin), payment.status.text)
        assertFalse(payment.pay.isEnabled)
        assertEquals("", payment.pin.text.toString())
        assertEquals("open", StoreServer.orderStatus(order.id))
        assertEquals(balances, listOf("M1001", "M1004").map(StoreServer::balanceMinor))
        tap(android.R.string.cancel)
        assertNull(activity.memberDialog)
        // Cancelling after the refusal leaves nothing pending and the order open.
        assertNull(activity.pending)
        assertEquals("open", activity.order!!.status)
    }

    @Test
    fun aLostReplyReopensTheDialogForTheSameMember() {
        val order = openPayment()
        val before = StoreServer.balanceMinor("M1001")
        lookUp("M1001")
        type(R.string.member_pay_pin, "246810")
        // The server applies the next command but its reply is lost, so the app cannot tell
        // whether the payment went through.
        StoreServer.loseNextAck()
        press(R.string.member_pay_submit)
        assertEquals(string(R.string.store_uncertain), payment.status.text)
        tap(android.R.string.cancel)
        // After the dialog closes, the uncertain payment is kept as a pending member operation.
        assertEquals("member", activity.pending!!.command)
        // Retrying reopens the dialog with the original member's code filled in and locked.
        press(R.string.member_pay_retry_original)
        assertEquals("M1001", payment.code.text.toString())
        assertFalse(payment.code.isEnabled)
        // The server took the payment: the order is no longer open, so the dialog cannot take it again.
        assertEquals(string(R.string.store_uncertain), lookUp("M1001"))
        tap(android.R.string.cancel)
        // Retrying the stored operation itself settles it: the order completes and the wallet is
        // charged only once, by the order total.
        tap(R.string.store_retry_original)
        assertNull(activity.pending)
        assertEquals("completed", activity.order!!.status)
        assertEquals(before - order.totalMinor, StoreServer.balanceMinor("M1001"))
    }

    @Test
    fun pausingClosesTheDialog() {
        openPayment()
        type(R.string.member_pay_code, "M1001")
        val dialog = payment
        // Pausing closes the dialog and wipes what was typed into it. The earlier reference is
        // kept so its fields can be checked afterwards.
        screen.pause()
        settle()
        assertNull(activity.memberDialog)
        assertEquals("", dialog.code.text.toString())
        assertFalse(dialog.search.isShown)
    }
}
