/*
 * Drives MainActivity through CashierScreenTest the way a cashier would. It covers the welcome
 * screen, sample selling by category, search and line buttons, narrow-window panels and inset
 * padding, currency locking, cash tender and checkout, saved sales, daily close, language choice
 * and the links to the web cashier, member portal, support pages and update screen. Each test
 * starts with start or startSamples. It reads the screen through texts, fields and dialog
 * messages, and checks side effects through the recorded started intent or the sample ledger in
 * Room. restart shows which choices and drafts survive a new activity.
 */
package com.pritefen.pos.offline

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.pritefen.pos.offline.store.NativePosActivity
import com.pritefen.pos.offline.ui.DishIllustration
import com.pritefen.pos.offline.ui.WindowsLoginIllustration
import com.pritefen.pos.offline.update.NativeUpdateActivity
import java.lang.ref.WeakReference
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityCashierTest : CashierScreenTest() {
    /**
     * Takes the next intent the activity started from Robolectric's record, so each call consumes
     * one; returns null when none was started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Types the amount before tapping checkout, so the typed text is tendered instead of the
     * automatic total.
     */
    private fun checkout(received: String) {
        type(R.string.cash_received, received)
        tap(R.string.cash_checkout)
    }

    @Test
    fun welcomeOffersEachWayIn() {
        start()
        assertTrue(texts().containsAll(listOf(string(R.string.welcome_title), string(R.string.start_samples),
            string(R.string.pair_device), string(R.string.store_mode), string(R.string.web_cashier_title))))
        assertTrue(texts().any { it.startsWith(string(R.string.demo_notice)) })
        assertTrue(views().any { it is WindowsLoginIllustration })
        tap(R.string.store_mode)
        // Store mode only launches NativePosActivity; the check reads the component of the
        // recorded intent.
        assertEquals(NativePosActivity::class.java.name, started().component?.className)
        tap(R.string.start_samples)
        assertFalse(texts().contains(string(R.string.welcome_title)))
        // After restart the sample notice shows instead of the welcome title, so entering the
        // samples is remembered.
        restart()
        assertTrue(texts().contains(string(R.string.sample_notice)))
    }

    @Test
    fun sampleSellingByCategorySearchAndLines() {
        startSamples()
        // The lambda waits until a dish from another category disappears, because filtering can
        // finish after the click returns.
        tap("饮品") { "鸡肉饭" !in texts() }
        assertTrue(texts().containsAll(listOf("冰茶", "冰咖啡", "鲜柠檬水")) && "鸡肉饭" !in texts())
        type(R.string.search_dishes, "咖啡") { "冰茶" !in texts() }
        assertTrue("冰咖啡" in texts() && "冰茶" !in texts())
        type(R.string.search_dishes, "") { "冰茶" in texts() }
        tap(R.string.all_categories) { "鸡肉饭" in texts() }
        tap("鸡肉饭")
        tap("鸡肉饭")
        tap("冰茶")
        tap("+1 冰茶")
        // Two lines at 2.50 give 5.00 and two at 1.00 give 2.00, which makes 7.00 in all.
        assertTrue(texts().containsAll(listOf("鸡肉饭 × 2   5.00", "冰茶 × 2   2.00", "${string(R.string.total)} 7.00 USD")))
        assertEquals(string(R.string.dish_added), lastToast())
        tap("-1 冰茶")
        tap("-1 冰茶")
        // Two -1 taps take the tea line from 2 to 0, which removes the line instead of showing a
        // zero quantity, and the total falls back to 5.00.
        assertTrue("${string(R.string.total)} 5.00 USD" in texts() && texts().none { it.startsWith("冰茶 ×") })
        // The draft keeps number #0001 while its lines change.
        assertTrue("${string(R.string.local_order_title)} #0001 · USD" in texts())
        tap(R.string.clear_order)
        assertEquals(string(R.string.clear_confirm), message())
        confirm()
        assertTrue(string(R.string.empty_order) in texts())
        val pictures = views().filterIsInstance<ImageView>().mapNotNull { it.drawable as? DishIllustration }
        // Twelve dish illustrations show after the order is cleared. Only the tenth one is
        // expected to draw the given colour at pixel (40, 70).
        assertEquals(12, pictures.size)
        // Draws a picture into a 100x100 bitmap and samples one pixel, which is enough to tell the
        // illustrations apart.
        fun middle(picture: DishIllustration) = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            .also { picture.setBounds(0, 0, 100, 100); picture.draw(Canvas(it)) }.getPixel(40, 70)
        assertEquals(Color.rgb(212, 165, 68), middle(pictures[9]))
        assertTrue(pictures.take(9).none { middle(it) == Color.rgb(212, 165, 68) })
    }

    @Test
    fun narrowWindowSwitchesPanelsAndPadsForInsets() {
        // A 360 dp portrait window shows one panel at a time: the menu first, then the order after
        // its title is tapped.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port")
        startSamples()
        assertTrue("鸡肉饭" in texts() && string(R.string.empty_order) !in texts())
        tap(R.string.local_order_title) { string(R.string.empty_order) in texts() }
        assertTrue(string(R.string.empty_order) in texts() && "鸡肉饭" !in texts())
        tap(R.string.menu_title) { "鸡肉饭" in texts() }
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build().toWindowInsets() as WindowInsets
        // Insets are dispatched by hand to the first child of the content view, which exercises
        // the app's inset handling.
        root.dispatchApplyWindowInsets(insets)
        // Each side is a 12 dp edge plus the inset. The top adds 24 px from the system bars. The
        // bottom adds the larger of 48 (navigation bar) and 300 (keyboard), so it gets 300.
        val edge = (12 * activity.resources.displayMetrics.density).toInt()
        assertEquals(listOf(edge, edge + 24, edge, edge + 300), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun currencySwitchesOnlyWhileEmpty() {
        startSamples()
        tap(R.string.change_currency)
        // The empty draft switches to KHR, and a dish price now shows as 10000.00 KHR.
        assertTrue("${string(R.string.local_order_title)} #0001 · KHR" in texts() && "10000.00 KHR" in texts())
        tap("鸡肉饭")
        val shown = toasts()
        tap(R.string.change_currency)
        assertEquals(string(R.string.currency_locked), lastToast())
        // The refused switch adds exactly one toast, and the total stays in KHR.
        assertEquals(shown + 1, toasts())
        assertTrue("${string(R.string.total)} 10000.00 KHR" in texts())
    }

    @Test
    fun cashCheckoutFollowsTotalUntilTypedAndRefusesBadAmounts() {
        startSamples()
        tap("鸡肉饭")
        tap("鸡肉饭")
        // With nothing typed, the received field follows the 5.00 total.
        assertEquals("5.00", field(R.string.cash_received))
        // An empty amount, three decimals and letters are each refused with one failure toast, no
        // paid order, unchanged lines and no dialog.
        for (bad in listOf("", "12.345", "abc")) {
            val shown = toasts()
            checkout(bad)
            assertEquals(listOf(shown + 1, string(R.string.operation_failed)), listOf(toasts(), lastToast()))
            assertTrue(paidOrders().isEmpty() && "鸡肉饭 × 2   5.00" in texts() && openDialog() == null)
        }
        type(R.string.cash_received, "20")
        tap("冰茶")
        // Once the cashier has typed an amount, adding a dish (total now 6.00) no longer rewrites
        // it, and the typed 20 also survives restart.
        assertEquals("20", field(R.string.cash_received))
        restart()
        assertEquals("20", field(R.string.cash_received))
        assertTrue("${string(R.string.total)} 6.00 USD" in texts())
        tap(R.string.cash_checkout)
        assertTrue(message().endsWith(string(R.string.cash_change, "14.00", "USD")))
        // 20.00 received against 6.00 gives 14.00 change; all three are stored in minor units:
        // 600, 2000 and 1400.
        assertEquals(listOf(600L, 2000L, 1400L), paidOrders().single().let { listOf(it.totalMinor, it.receivedMinor, it.changeMinor) })
        assertTrue("${string(R.string.local_order_title)} #0002 · USD" in texts())
        // The next draft, #0002, is empty, so the automatic received text resets to 0.00.
        assertEquals("0.00", field(R.string.cash_received))
    }

    @Test
    fun savedSalesListsPaidOrders() {
        startSamples()
        tap(R.string.saved_sales_title)
        assertEquals(string(R.string.no_saved_sales), message())
        tap("炒面")
        checkout("5")
        tap(R.string.saved_sales_title)
        // One 2.80 line paid with 5.00 gives 2.20 change in the saved sales summary.
        assertEquals("#0001 · USD · ${string(R.string.total)} 2.80 · ${string(R.string.cash_received)} 5.00 · " +
            string(R.string.cash_change, "2.20", "USD"), message())
    }

    @Test
    fun dailyCloseRefusedWithLinesThenRestartsNumbering() {
        startSamples()
        tap("炒面")
        checkout("2.80")
        tap(R.string.change_currency)
        tap("冰茶")
        tap(R.string.daily_close)
        // The prompt reports one paid order, 2.80 in USD and 0.00 in KHR; the KHR draft that holds
        // a line is not counted.
        assertEquals(string(R.string.daily_close_explanation, 1, "2.80", "0.00"), message())
        confirm()
        // Confirming while the draft has a line is refused, and the draft keeps #0002.
        assertEquals(string(R.string.daily_close_draft_required), lastToast())
        assertTrue("${string(R.string.local_order_title)} #0002 · KHR" in texts())
        tap(R.string.clear_order)
        confirm()
        tap(R.string.daily_close)
        confirm()
        assertEquals(string(R.string.daily_close_saved), lastToast())
        // After the close, numbering restarts at #0001 in the currency of the remaining draft.
        assertTrue("${string(R.string.local_order_title)} #0001 · KHR" in texts())
        val close = runBlocking { app.sampleDatabase.ledger().recentCloses() }.single()
        // 280 minor units is the 2.80 USD sale; no KHR sale was paid.
        assertEquals(listOf(1L, 280L, 0L), listOf(close.paidCount.toLong(), close.usdTotalMinor, close.khrTotalMinor))
    }

    @Test
    fun returnToWelcomeKeepsTheLedger() {
        startSamples()
        tap("炒面")
        tap(R.string.return_welcome)
        assertTrue(string(R.string.welcome_title) in texts())
        restart()
        // Resuming returns to the sample ledger with the line that was added before leaving.
        tap(R.string.resume_ledger)
        assertTrue("炒面 × 1   2.80" in texts())
    }

    @Test
    fun languageIsKeptAndNamesFollowIt() {
        startSamples()
        tap(R.string.language_settings)
        tap("English") { "Chicken rice" in texts() }
        // The language is stored under the key language in the preview-ui preferences, and after
        // restart the names are still in English.
        assertEquals("en", app.getSharedPreferences("preview-ui", 0).getString("language", null))
        assertTrue(texts().containsAll(listOf("Chicken rice", "Drinks")) && "鸡肉饭" !in texts())
        restart()
        tap("Drinks") { "Chicken rice" !in texts() }
        assertTrue("Iced tea" in texts() && "Chicken rice" !in texts())
    }

    @Test
    fun webCashierChecksTheAddressThenOpensTheBrowser() {
        start()
        tap(R.string.web_cashier_title)
        // A loopback address and text that is not an address are each refused with their own
        // message, and nothing is started.
        for ((address, reply) in listOf("http://127.0.0.1:8086" to R.string.web_cashier_loopback, "abc" to R.string.web_cashier_address_invalid)) {
            type("http://192.168.1.10:8086", address)
            tap(R.string.web_cashier_open)
            assertTrue(string(reply) in texts())
            assertNull(started())
        }
        type("http://192.168.1.10:8086", "http://192.168.1.10:8086")
        tap(R.string.web_cashier_open) { shadowOf(activity).peekNextStartedActivity() != null }
        // The accepted address opens in the browser with index.html and the current language
        // appended.
        assertEquals(listOf(Intent.ACTION_VIEW, "http://192.168.1.10:8086/index.html?lang=zh-CN"), started().let { listOf(it.action, it.dataString) })
        assertNull(openDialog())
        tap(R.string.web_cashier_title)
        // Rotated while the dialog shows: the device removes the destroyed activity's windows, and
        // Robolectric's own list of shown dialogs is cleared, so only the app could keep it.
        val rotated = WeakReference(activity)
        activity.windowManager.removeViewImmediate(openDialog()!!.window!!.decorView)
        ShadowDialog.reset()
        restart()
        tap(R.string.web_cashier_title)
        // Advances the main looper clock by 10 s so delayed messages run before the old activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Runs garbage collection up to ten times while the old activity is still reachable. A
        // null result means the reopened dialog holds no reference to the destroyed activity.
        repeat(10) { if (rotated.get() != null) System.gc() }
        assertNull(rotated.get())
    }

    @Test
    fun memberPortalOpensTheBrowserInTheChosenLanguage() {
        startSamples()
        tap(R.string.language_settings)
        // Switches to Khmer and waits until a dish name in that language appears.
        tap("ភាសាខ្មែរ") { "បាយសាច់មាន់" in texts() }
        tap(R.string.member_portal_open)
        assertEquals(string(R.string.member_portal_notice), message())
        confirm()
        // The member portal opens only after its notice is confirmed, and its link carries
        // lang=km.
        assertEquals("https://pos.example/user-app/?lang=km", started().dataString)
    }

    @Test
    fun supportPortalOpensTheStoreServersHelp() {
        startSamples()
        tap(R.string.support_portal_title)
        // Support opens a VIEW intent straight away, with no dialog, in the default zh-CN
        // language.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://pos.example/help-tutorials/index.html?lang=zh-CN"), started().let { listOf(it.action, it.dataString) })
    }

    @Test
    fun updateScreenIsReachable() {
        startSamples()
        tap(R.string.update_check)
        // The update entry launches NativeUpdateActivity; only the recorded intent is checked.
        assertEquals(NativeUpdateActivity::class.java.name, started().component?.className)
    }
}
