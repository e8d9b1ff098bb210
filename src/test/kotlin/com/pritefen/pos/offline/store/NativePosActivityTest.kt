/*
 * Robolectric tests of NativePosActivity against the stub store server. They cover the server
 * connection, sign-in and password change, the table list, the menu grid, drafts kept per table,
 * order commands from save through clear or void, retry after a lost reply, conflicts, and
 * closed-order history. Helpers inherited from StoreScreenTest start the screen, type, tap and
 * settle pending work. OtherDevice changes orders from outside the app, so the tests can check
 * that a refresh brings those changes in. Most tests check both what the screen shows and what the
 * server recorded.
 */
package com.pritefen.pos.offline.store

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import com.pritefen.pos.offline.OfflineApplication
import com.pritefen.pos.offline.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StoreServer

@RunWith(stubs.ProviderInstallingTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativePosActivityTest : StoreScreenTest() {
    /**
     * Types an address, runs the connection test and returns the message it leaves on the
     * activity.
     */
    private fun connect(typed: String): String {
        type(R.string.connection_address_help, typed)
        tap(R.string.connection_test)
        return activity.message
    }

    @Test
    fun connectChecksTheServer() {
        start()
        // Before anything is saved, the field starts with a default address.
        assertEquals("https://pos.example", field(R.string.connection_address_help).text.toString())
        assertEquals(string(R.string.connection_ok, "stand-in 1.0"), connect(address))
        // A working address is saved with /api appended, in the native-login preferences.
        assertEquals("$address/api", activity.getSharedPreferences("native-login", Context.MODE_PRIVATE).getString("server-address", null))
        assertEquals(string(R.string.connection_invalid_address), connect("not a url"))
        assertEquals(string(R.string.connection_invalid_address), connect("http://pos.example.com:$port"))
        assertEquals(string(R.string.connection_unavailable), connect("http://127.0.0.1:1"))
        // The kept address is offered on the next start.
        start()
        // The last address that passed the check is kept even though it could not connect.
        assertEquals("http://127.0.0.1:1/api", field(R.string.connection_address_help).text.toString())
    }

    @Test
    fun signInChangeTheInitialPasswordAndSignOut() {
        start()
        // A wrong password shows the credentials message, empties the password field and leaves no
        // session.
        signIn(password = "9999")
        assertEquals(string(R.string.connection_credentials), activity.message)
        assertEquals("", field(R.string.employee_password).text.toString())
        assertNull(activity.repository.session)
        signIn(StoreServer.NEW_EMPLOYEE, StoreServer.NEW_EMPLOYEE_PASSWORD)
        // An account still on its initial password is made to change it before going further.
        assertTrue(string(R.string.connection_initial_password) in texts())
        fun change(current: String, next: String, confirm: String): String {
            type(R.string.connection_current_password, current)
            type(R.string.connection_new_password, next)
            type(R.string.connection_confirm_password, confirm)
            tap(R.string.connection_change_password)
            return activity.message
        }
        // Mismatched confirmation is caught first. A two-character password, and one equal to the
        // current password, are both refused as invalid.
        assertEquals(string(R.string.connection_password_mismatch), change("0000", "abcd", "abce"))
        assertEquals(string(R.string.connection_password_invalid), change("0000", "ab", "ab"))
        assertEquals(string(R.string.connection_password_invalid), change("0000", "0000", "0000"))
        // Signing out during the change drops the session, and the next sign-in asks for the
        // change again.
        tap(R.string.store_sign_out)
        assertNull(activity.repository.session)
        assertTrue(string(R.string.store_login) in texts())
        signIn(StoreServer.NEW_EMPLOYEE, StoreServer.NEW_EMPLOYEE_PASSWORD)
        change("0000", "5678", "5678")
        // After a valid change, the store header and the table list appear.
        assertTrue(texts().any { it.startsWith("Riverside Kitchen · Sokha · ") } && string(R.string.tables) in texts())
        tap(R.string.store_sign_out)
        assertTrue(string(R.string.store_login) in texts())
        signIn(StoreServer.NEW_EMPLOYEE, "5678")
        // The new password works and the server no longer asks for a change.
        assertEquals(false, activity.repository.session?.initialPasswordChangeRequired)
    }

    @Test
    fun tablesShowTheirOrdersAndOpenThem() {
        // Two idle tables: one gets an order from another device, the other stays idle.
        val (busy, idle) = StoreServer.idleTables(2)
        start()
        signIn()
        val other = OtherDevice()
        val order = other.create(tableId(busy), 202, "2")
        val table = activity.tables().single { it.code == busy }
        val row = "${table.area} · ${string(R.string.store_guests)} ${table.seats} · "
        // Before a refresh the busy table still reads idle, because the list has not been
        // reloaded.
        assertTrue(row + string(R.string.store_idle) + " " in texts())
        tap(R.string.store_refresh)
        // After the refresh the row shows the order. Two of dish 202 make 13.00 USD, so each costs
        // 6.50.
        assertTrue(texts().toString(), row + string(R.string.store_dining) + " #${order.number} 13.00 USD" in texts())
        tap(busy)
        assertEquals(order.id, activity.order!!.id)
        assertTrue(texts().any { it.startsWith("${string(R.string.store_table_title)} $busy · #${order.number} · open") })
        // lines() renders each draft line as dish id×quantity.
        assertEquals(listOf("202×2"), lines())
        tap(R.string.store_return_tables)
        (views().filterIsInstance<Button>().single { it.text == idle }.parent as View).performClick()
        settle()
        assertEquals(idle, activity.table!!.code)
        // An idle table opens with no order and an empty draft.
        assertNull(activity.order)
        assertEquals(emptyList<String>(), lines())
    }

    @Test
    fun menuPanelByCategorySearchLanguageAndPictures() {
        // The language is stored before the activity starts, so dish titles come up in the km
        // texts.
        RuntimeEnvironment.getApplication().getSharedPreferences("preview-ui", Context.MODE_PRIVATE).edit().putString("language", "km").commit()
        openIdleTable()
        val rice = cell("បាយឆា")
        // The second price is the KHR conversion: 4.50 USD shows ≈ 18450.00 KHR, a rate of 4100.
        assertEquals(listOf("4.50 USD", "≈ 18450.00 KHR", "មុខម្ហូប"), listOf(rice.price, rice.second, rice.status).map { it.text.toString() })
        assertTrue(rice.add.isEnabled)
        // Six dishes show while no category is picked.
        assertEquals(6, grid().adapter.count)
        tap("ភេសជ្ជៈ")
        // The category shows its three dishes, 101, 102 and 204.
        assertEquals(listOf(101L, 102L, 204L), (0 until grid().adapter.count).map { grid().adapter.getItemId(it) })
        assertEquals("Lime juice", cell("Lime juice").title.text)
        type(R.string.search_dishes, "CORK")
        assertEquals(1, grid().adapter.count)
        // Search ignores case. The match shows the capability-off status, and it cannot be added.
        assertEquals(string(R.string.store_capability_off), cell("Corkage").status.text)
        assertFalse(cell("Corkage").add.isEnabled)
        tap(R.string.all_categories)
        type(R.string.search_dishes, "amok")
        val amok = cell("Fish amok")
        // A sold-out dish says so on both its status and its add button, which is disabled.
        assertEquals(listOf(string(R.string.sold_out), string(R.string.sold_out)), listOf(amok.status.text, amok.add.text).map { it.toString() })
        assertFalse(amok.add.isEnabled)
        // Searching matches the names in every language.
        type(R.string.search_dishes, "Fried")
        assertEquals(listOf(201L), (0 until grid().adapter.count).map { grid().adapter.getItemId(it) })
        // The picture comes from the server and is kept on disk.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 seconds until the picture is shown, then the placeholder marker is
        // gone.
        while (cell("បាយឆា").picture.visibility != View.VISIBLE) { check(System.currentTimeMillis() < deadline); Thread.sleep(20) }
        assertEquals(View.GONE, cell("បាយឆា").marker.visibility)
        assertTrue(File(activity.noBackupFilesDir, "menu-picture-cache-v1").walk().any { it.name.endsWith(".image") })
        // The same picture is resolved from the server, scope and image URL of dish 201, and the
        // image cache returns it.
        val request = NativeDishImagePolicy.resolve(activity.repository.server, activity.repository.session!!.scope, activity.repository.catalog!!.dishesById.getValue(201L).imageUrl!!)!!
        assertNotNull(runBlocking { (activity.application as OfflineApplication).nativeDishImages.get(request) })
    }

    @Test
    fun draftWithOptionsQuantitiesNoteKeptPerTable() {
        StoreServer.idleTables(2) // the second idle table must be on the list the app loads
        val code = openIdleTable()
        cell("冰咖啡").add.performClick()
        // Picking only a size leaves a required choice unset, so nothing is added.
        choose("Large")
        assertEquals(string(R.string.store_specs_missing), activity.message)
        assertEquals(emptyList<String>(), lines())
        cell("冰咖啡").add.performClick()
        choose("Large", "Less sugar")
        cell("炒饭").add.performClick()
        type(R.string.store_line_note, "no onion")
        choose("Egg", "Chicken")
        assertEquals(listOf("101×1", "201×1"), lines())
        // The size chosen becomes price level 2, and the sugar choice a modifier of group 31,
        // option 312.
        assertEquals(mapOf("priceLevel" to 2L, "modifiers" to listOf(mapOf("modifierGroupId" to 31L, "optionItemId" to 312L))), activity.draft!!.lines[0].filterKeys { it == "priceLevel" || it == "modifiers" })
        assertEquals("no onion", activity.draft!!.lines[1]["lineNote"])
        // The draft total for dish 101 and dish 201, with their options, is 10.00 USD.
        assertTrue("${string(R.string.store_draft_total)} 10.00 USD" in texts())
        // This + raises dish 201 to two; two − taps then take it out entirely.
        tap("+")
        assertEquals(listOf("101×1", "201×2"), lines())
        tap("−")
        tap("−")
        assertEquals(listOf("101×1"), lines())
        // The draft stays with its table while another table is worked.
        tap(R.string.store_return_tables)
        // The other idle table opens with an empty draft of its own.
        tap(StoreServer.idleTables(2).last { it != code })
        assertEquals(emptyList<String>(), lines())
        tap(R.string.store_return_tables)
        tap(code)
        assertEquals(listOf("101×1"), lines())
        type(R.string.store_order_note, "window seat")
        // Saving writes the draft to the server. Another device then reads the order back with its
        // one named line.
        tap(R.string.store_save_draft)
        val order = activity.order!!
        assertEquals(string(R.string.store_action_confirmed), activity.message)
        assertEquals("window seat", order.raw["note"])
        assertEquals(listOf("Iced coffee (Large) + Less sugar" to "1"), OtherDevice().order(order.id).lines.map { it.name to it.quantity })
        // A discard asks first, then the server's order comes back.
        tap("+")
        // The unsaved + still shows until the discard is confirmed in the dialog.
        tap(R.string.store_reload_latest)
        assertEquals(listOf("101×2"), lines())
        assertEquals(string(R.string.store_discard_confirm), shadowOf(dialog()!!).message.toString())
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf("101×1"), lines())
        assertFalse(activity.draft!!.dirty)
        // Once discarded, no saved draft remains for the table.
        assertNull(runBlocking { activity.repository.restoreDraft(order.tableId!!) })
    }

    @Test
    fun orderCommandsFromOpenToClear() {
        val code = openIdleTable()
        cell("炒饭").add.performClick()
        choose()
        tap(R.string.store_save_draft)
        val id = activity.order!!.id
        // Saving creates the order on the server and marks the table dining.
        assertEquals("open" to "dining", StoreServer.orderStatus(id) to StoreServer.tableStatus(code))
        tap(R.string.store_send_kitchen)
        assertEquals("sent", StoreServer.orderStatus(id))
        // Once the order is sent, quantities cannot go down: − is disabled, but + still works and
        // saving reopens the order.
        assertTrue(string(R.string.store_qty_locked) in texts())
        assertFalse(views().filterIsInstance<Button>().single { it.text == "−" }.isEnabled)
        tap("+")
        tap(R.string.store_save_draft)
        // One more of dish 201 doubles the total to 900 minor units, 4.50 each.
        assertEquals("open" to 900L, StoreServer.orderStatus(id) to activity.order!!.totalMinor)
        // Text, too little (8.99 against 9.00) and more than two decimals are each rejected, and
        // the order stays open.
        listOf("abc", "8.99", "9.001").forEach {
            type(R.string.cash_received, it)
            tap(R.string.store_cash_confirm)
            assertEquals(string(R.string.store_invalid_amount), activity.message)
        }
        assertEquals("open", StoreServer.orderStatus(id))
        type(R.string.cash_received, "20")
        tap(R.string.store_cash_confirm)
        // 20 received against 9.00 gives 11.00 in change. The order completes and the table waits
        // to be cleared.
        assertEquals(string(R.string.cash_change, "11.00", "USD"), activity.message)
        assertEquals("completed" to "awaiting_clear", StoreServer.orderStatus(id) to StoreServer.tableStatus(code))
        tap(R.string.store_clear_table)
        // Clearing asks for confirmation, then frees the table and drops the order from the
        // screen.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("idle", StoreServer.tableStatus(code))
        assertNull(activity.order)
        // Void needs a reason.
        cell("Beef lok lak").add.performClick()
        choose()
        tap(R.string.store_save_draft)
        val second = activity.order!!.id
        tap(R.string.store_void_order)
        // Voiding without a reason flags the reason field instead of sending.
        assertEquals(string(R.string.store_void_reason), field(R.string.store_void_reason).error.toString())
        type(R.string.store_void_reason, "guest left")
        tap(R.string.store_void_order)
        assertEquals("voided" to "awaiting_clear", StoreServer.orderStatus(second) to StoreServer.tableStatus(code))
    }

    @Test
    fun retryAfterALostReplyResendsTheSameOperation() {
        val code = openIdleTable()
        cell("炒饭").add.performClick()
        choose()
        tap(R.string.store_save_draft)
        val id = activity.order!!.id
        // The server applies the send but its reply is dropped.
        StoreServer.loseNextAck()
        tap(R.string.store_send_kitchen)
        assertEquals(string(R.string.connection_unavailable), activity.message)
        val pending = activity.pending!!
        // The command is held as UNCERTAIN even though the server already has the order as sent.
        assertEquals("send" to "UNCERTAIN", pending.command to pending.state)
        assertEquals("sent", StoreServer.orderStatus(id))
        assertTrue(string(R.string.store_uncertain) in texts())
        // Signing out and in again reopens the table of the pending command.
        tap(R.string.store_sign_out)
        signIn()
        assertEquals(code, activity.table!!.code)
        // Retrying sends the same operation id. The server answers that it is a duplicate, and the
        // record becomes ACKED.
        tap(R.string.store_retry_original)
        assertEquals(string(R.string.store_action_confirmed), activity.message)
        assertNull(activity.pending)
        val record = runBlocking { activity.repository.lastCommand("table:${tableId(code)}") }!!
        assertEquals(pending.operationId to "ACKED", record.operationId to record.state)
        assertTrue(record.resultJson!!.contains("\"duplicate\":true"))
        assertTrue(activity.order!!.kitchenSent)
    }

    @Test
    fun conflictOffersTheServersOrder() {
        val code = openIdleTable()
        cell("炒饭").add.performClick()
        choose()
        tap(R.string.store_save_draft)
        val order = activity.order!!
        tap("+")
        // Another device replaces the order first, so the local save no longer matches the
        // server's order.
        OtherDevice().command("replace", tableId(code), order.id, order.writePayload!! + ("note" to "from the kitchen"))
        tap(R.string.store_save_draft)
        assertEquals(string(R.string.store_conflict), activity.message)
        assertTrue(activity.conflicted)
        // The conflict is stored on the table's command record.
        assertEquals("CONFLICT", runBlocking { activity.repository.lastCommand("table:${tableId(code)}") }!!.state)
        tap(R.string.store_reload_latest)
        assertFalse(activity.conflicted)
        // Reloading takes the server's order: the local + is dropped and the other device's note
        // is kept.
        assertEquals("from the kitchen", activity.order!!.raw["note"])
        assertEquals(listOf("201×1"), lines())
        // Refresh brings the server's changes to the open table.
        OtherDevice().command("send", tableId(code), order.id, emptyMap())
        tap(R.string.store_refresh)
        assertEquals("sent", activity.order!!.status)
    }

    @Test
    fun historyListsClosedOrdersUnlessTheCatalogDeniesIt() {
        val code = openIdleTable()
        val other = OtherDevice()
        val order = other.create(tableId(code), 102)
        // Another device pays 2.00 USD in cash, which completes the order for dish 102.
        other.command("cash", tableId(code), order.id, mapOf("tenders" to listOf(mapOf("method" to "cash", "currency" to "USD", "amountMinor" to 200L))))
        tap(R.string.store_refresh)
        tap(R.string.store_return_tables)
        tap(R.string.store_history)
        assertTrue(texts().toString(), "#${order.number} · $code · completed · 2.00 USD" in texts())
        tap(R.string.store_return_tables)
        StoreServer.deny("viewClosedOrders")
        // The denial is lifted in finally so that it cannot carry over into other tests.
        try {
            tap(R.string.store_history)
        } finally {
            StoreServer.deny("viewClosedOrders", false)
        }
        // With the capability denied, history does not open and the table list stays on screen.
        assertEquals(string(R.string.store_capability_off), activity.message)
        assertTrue(string(R.string.tables) in texts())
    }
}
