/*
 * Base class for screen tests that run NativePosActivity under Robolectric against the StoreServer
 * stub. Helpers find views by walking the activity's tree and then the showing dialog's tree.
 * After every action they settle the main looper until the activity is no longer busy. start must
 * run before any view helper, because they all read `activity`. OtherDevice acts as a second,
 * separately signed-in cashier through the app's own HTTP client, so tests can change server state
 * behind the screen.
 */
package com.pritefen.pos.offline.store

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.pritefen.pos.offline.R
import com.pritefen.pos.offline.settleMainLooper
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StoreServer

/** Drives the real NativePosActivity against the store stand-in as staff do, and lets its work finish. */
abstract class StoreScreenTest {
    protected lateinit var activity: NativePosActivity
    /**
     * Calls StoreServer.start(0) on every read of port or address.
     */
    protected val port get() = StoreServer.start(0)
    protected val address get() = "http://127.0.0.1:$port"

    @Before
    fun standIns() {
        stubs.AndroidKeyStoreStub.install()
        // A landscape tablet-sized configuration, so layouts and the dish grid are built for that
        // size.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land")
    }

    protected fun start(): NativePosActivity {
        // setup() runs the activity through creation, start and resume before the screen is read.
        activity = Robolectric.buildActivity(NativePosActivity::class.java).setup().get()
        settle()
        return activity
    }

    /**
     * Waits until the activity reports it is not busy. The counts and times are passed straight to
     * settleMainLooper.
     */
    protected fun settle() = settleMainLooper(rounds = 3, millis = 20_000, pause = 10) { !activity.busy }

    protected fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /**
     * Depth-first list of the view and all its descendants, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * The showing dialog's views come after the activity's, so `last` in tap and field picks a
     * dialog control over a screen control with the same label.
     */
    protected fun views(): List<View> = views(activity.window.decorView) + (dialog()?.window?.decorView?.let(::views) ?: emptyList())

    /**
     * Only visible labels are returned. Edit fields are left out so typed text is not mistaken for
     * screen text.
     */
    protected fun texts() = views().filterIsInstance<TextView>().filter { it !is EditText && it.isShown }.map { it.text.toString() }

    protected fun tap(label: String) {
        // Throws if no visible button has exactly this label.
        views().filterIsInstance<Button>().last { it.isShown && it.text.toString() == label }.performClick()
        settle()
    }

    protected fun tap(id: Int) = tap(string(id))

    /**
     * Matches an edit field by its hint text, not by its content.
     */
    protected fun field(hint: Int) = views().filterIsInstance<EditText>().last { it.isShown && it.hint == string(hint) }

    protected fun type(hint: Int, text: String) = field(hint).setText(text)

    /**
     * Only the latest dialog, and only while it is still showing.
     */
    protected fun dialog(): AlertDialog? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** Ticks the dialog's choices that start with these labels, then its positive button. */
    protected fun choose(vararg labels: String) {
        // The label must be followed by a space, so "A1" does not match "A10 …". single fails
        // unless exactly one choice matches.
        labels.forEach { label -> views().filterIsInstance<CompoundButton>().single { it.text.startsWith("$label ") }.performClick() }
        // Throws if no dialog is showing.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    protected fun grid() = views().filterIsInstance<GridView>().single()

    protected fun cell(name: String): DishCell {
        settle()
        // Settles first so the dish cells exist before the lookup. Exactly one cell must carry the
        // name.
        return views().filterIsInstance<DishCell>().single { it.title.text == name }
    }

    protected fun signIn(employee: String = StoreServer.CASHIER, password: String = StoreServer.CASHIER_PASSWORD) {
        type(R.string.connection_address_help, address)
        type(R.string.store_code, StoreServer.STORE_CODE)
        type(R.string.employee_code, employee)
        type(R.string.employee_password, password)
        tap(R.string.sign_in)
    }

    /** Signs in and opens a table that is idle on the server. */
    protected fun openIdleTable(): String {
        // Asks the stub for one idle table. single asserts that exactly one code came back.
        val code = StoreServer.idleTables(1).single()
        start()
        signIn()
        tap(code)
        return code
    }

    protected fun tableId(code: String) = activity.tables().single { it.code == code }.id

    /**
     * Each draft line as "menuItemId×quantity". Fails if no draft is open.
     */
    protected fun lines() = activity.draft!!.lines.map { "${it["menuItemId"]}×${it["quantity"]}" }

    /** Another device signed in as the cashier, through the app's own client. */
    protected inner class OtherDevice {
        /**
         * Its own client and login on the same address, independent of the activity's session.
         */
        private val api = NativePosApi(NativePosHttp(NativeServerConfig.parse(address)))
        private val session = runBlocking { api.login(StoreServer.STORE_CODE, StoreServer.CASHIER, StoreServer.CASHIER_PASSWORD) }

        fun order(id: Long) = runBlocking { api.order(session.scope, id, "en") }

        fun command(action: String, tableId: Long, orderId: Long?, payload: Map<String, Any?>): Map<String, Any?> = runBlocking {
            // Reads the order's current revision first so the command passes the revision check.
            // create passes a null order id and so no revision.
            val revision = orderId?.let { order(it).revision }
            api.command(NativeOperation.prepare(session.scope, action, mapOf("orderId" to orderId, "tableId" to tableId, "expectedRevision" to revision, "payload" to payload)), session)
        }

        /**
         * Sends a one-line create and parses the "order" object from the reply.
         */
        fun create(tableId: Long, dishId: Long, quantity: String = "1") = NativeOrder.parse(nativeObject(command("create", tableId, null,
            mapOf("lines" to listOf(mapOf("menuItemId" to dishId, "quantity" to quantity, "modifiers" to emptyList<Any>(), "lineNote" to "")), "note" to ""))["order"]))
    }
}
