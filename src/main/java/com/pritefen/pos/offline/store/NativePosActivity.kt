/*
 * Runs store mode as one screen built entirely in code: a vertical LinearLayout inside a
 * ScrollView, rebuilt by draw() from the activity's state fields (table, order, draft, pending,
 * conflicted, history, message). draw() picks the view: sign-in when there is no session, the
 * password change when the session requires it, and otherwise the status block plus history, one
 * table's order, or the table list. Every user action goes through execute(), which marks the
 * activity busy, clears the message, dims the screen and launches the task through TaskExecutor on
 * a main-thread coroutine scope. On the order screen, fillCart shows the draft or the server order
 * and offers actions. Each action becomes a repository.command wrapped in CommandResultTask, and
 * afterConfirmed folds a confirmed result back into the state.
 */
package com.pritefen.pos.offline.store

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import com.pritefen.pos.offline.OfflineApplication
import com.pritefen.pos.offline.R
import com.pritefen.pos.offline.domain.Currency
import com.pritefen.pos.offline.domain.Money
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Store mode: connect and sign in, the tables, one table's order with the menu, and the history. */
class NativePosActivity : Activity() {
    /**
     * The application object must be an OfflineApplication, or this cast throws on every access.
     */
    val repository: NativePosRepository get() = (application as OfflineApplication).nativeStore
    /**
     * Read from preferences on each access, so a language change applies at the next draw or task
     * without restarting the activity.
     */
    val localeCode: String
        get() = NativeDishNames.locale(getSharedPreferences("preview-ui", MODE_PRIVATE).getString("language", "zh") ?: "zh")
    /**
     * The selected table; null shows the table list, unless history is set.
     */
    var table: NativeTable? = null
    var order: NativeOrder? = null
    /**
     * The local, editable copy of the order; when it is null, the cart shows the order's own lines
     * read-only.
     */
    var draft: NativeDraft? = null
    /**
     * A command record from repository.pending(); while it is set, canEdit() is false, the order
     * actions are hidden and the retry buttons are shown.
     */
    var pending: NativeCommandRecord? = null
    var message = ""
    /**
     * Set when the table's last command ended in state CONFLICT, as computed in selectTable; it
     * hides editing and actions until a reload or a confirmed result clears it.
     */
    var conflicted = false
    /**
     * Single guard for all work: execute() refuses to start while it is true, and every button
     * built by button() ignores clicks.
     */
    var busy = false
    /**
     * Held so onPause can move an open member-payment dialog to the background; the dialog's own
     * callback sets it back to null.
     */
    var memberDialog: NativeMemberPaymentDialog? = null
    /**
     * Updated by the scroll listener and reapplied after each draw(), so rebuilding the views does
     * not jump to the top.
     */
    var lastScroll = 0
    /**
     * SupervisorJob keeps one failed task from cancelling the scope for later tasks, and
     * Dispatchers.Main lets the tasks touch views directly.
     */
    val work = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val green = Color.rgb(25, 135, 84)
    /**
     * Non-null means the history screen is shown; it has priority over the order screen in draw().
     */
    private var history: List<NativeOrder>? = null
    /**
     * The order screen's cart container; draw() resets it to null, so refreshCart falls back to a
     * full redraw on other screens.
     */
    private var cart: LinearLayout? = null
    private var menu: MenuPanelAdapter? = null
    private val root by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(24), dp(20), dp(24)) } }
    private val scroll by lazy { ScrollView(this).apply { setOnScrollChangeListener { _, _, y, _, _ -> lastScroll = y } } }
    private val status by lazy { label("", 16f) }
    // Kept across redraws, so a refused sign-in keeps what was typed; the password is cleared on use.
    private val login by lazy {
        // The list order fixes the indices used elsewhere: 0 address, 1 store code, 2 employee
        // code, 3 password.
        listOf(R.string.connection_address_help, R.string.store_code, R.string.employee_code, R.string.employee_password).map { hint ->
            EditText(this).apply { this.hint = getString(hint); isSingleLine = true }
        }.also {
            // Filled once, on first use of the lazy list: the saved server address if present,
            // otherwise the repository's current address.
            it[0].setText(getSharedPreferences("native-login", MODE_PRIVATE).getString("server-address", null) ?: repository.server.address)
            it[3].inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }

    /**
     * root is attached to the ScrollView before setContentView, and the first draw uses whatever
     * state exists; the pending record is fetched afterwards as a normal task.
     */
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        root.setBackgroundColor(0xfff3f6fb.toInt())
        scroll.addView(root)
        setContentView(scroll)
        draw()
        execute { pending = repository.pending() }
    }

    /**
     * The member dialog is told before the activity finishes pausing.
     */
    override fun onPause() {
        memberDialog?.background()
        super.onPause()
    }

    /**
     * Cancelling the scope stops any task still running, so no task continues after the activity
     * is destroyed.
     */
    override fun onDestroy() {
        work.cancel()
        super.onDestroy()
    }

    /**
     * Calls made while busy are dropped, not queued. Only one task runs at a time, and message is
     * cleared before it starts. The two flags are passed unchanged to TaskExecutor.
     */
    fun execute(loginAttempt: Boolean = false, localChange: Boolean = false, task: suspend () -> Unit) {
        if (busy) return
        busy = true
        message = ""
        setUiBusy(true)
        work.launch { TaskExecutor(task, this@NativePosActivity, loginAttempt, localChange).execute() }
    }

    fun setUiBusy(value: Boolean) {
        // The whole screen is shown at 60% opacity while a task runs.
        root.alpha = if (value) 0.6f else 1f
        // Makes the menu grid rebuild its cells so they can reflect the new busy state.
        menu?.notifyDataSetChanged()
    }

    fun draw() {
        // Every view is rebuilt from scratch. Fields created with field() lose their typed text
        // here, unlike the lazily kept login fields and status label.
        root.removeAllViews()
        cart = null
        menu = null
        root.addView(label(getString(R.string.store_mode), 26f))
        status.text = message
        root.addView(status)
        val session = repository.session
        // The order of checks matters: no session means sign-in, a required password change blocks
        // all else, and history wins over a selected table.
        when {
            session == null -> drawLogin()
            session.initialPasswordChangeRequired -> drawPasswordChange()
            else -> {
                drawStatus()
                when {
                    history != null -> drawHistory()
                    table != null -> drawOrder()
                    else -> drawTables()
                }
            }
        }
        // Posted rather than called directly, so the saved offset is applied after the rebuilt
        // content is in place.
        scroll.post { scroll.scrollTo(0, lastScroll) }
    }

    fun refreshCart() {
        status.text = message
        // Rebuilding only the cart keeps the menu's search text and category filter, which a full
        // draw() would reset.
        cart?.let(::fillCart) ?: draw()
    }

    private fun drawLogin() {
        // Leaving the signed-in screens also drops any open history list.
        history = null
        root.addView(login[0])
        root.addView(button(getString(R.string.connection_test), false) { execute { connectAndCheck(login[0].text.toString()) } })
        root.addView(label(getString(R.string.store_login), 20f))
        (1..3).forEach { root.addView(login[it]) }
        root.addView(button(getString(R.string.sign_in), true) {
            SignInAction(login[0], login[1], login[2], login[3], this).invoke()
        })
    }

    private fun drawPasswordChange() {
        root.addView(label(getString(R.string.connection_initial_password), 16f))
        // These three fields are recreated on every draw, so typed passwords do not survive a
        // redraw.
        val (current, next, confirm) = listOf(R.string.connection_current_password, R.string.connection_new_password, R.string.connection_confirm_password)
            .map { field(it).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD } }
        root.addView(button(getString(R.string.connection_change_password), true) {
            execute { InitialPasswordChanger(this, current.text.toString(), next.text.toString(), confirm.text.toString())() }
        })
        root.addView(button(getString(R.string.store_sign_out), false) { execute { initialPasswordLogout() } })
    }

    private fun drawStatus() {
        val catalog = repository.catalog
        val online = getString(if (repository.online) R.string.store_online else R.string.store_disconnected)
        root.addView(label("${catalog?.storeName.orEmpty()} · ${catalog?.employeeName.orEmpty()} · $online", 14f))
        // The uncertainty label is skipped when the status line already shows the same text, so it
        // does not appear twice.
        pending?.let { record ->
            if (message != getString(R.string.store_uncertain)) root.addView(label(getString(R.string.store_uncertain), 15f))
            // Retry resends the stored operation; a member payment can also be taken again in its dialog.
            root.addView(button(getString(R.string.store_retry_original), true) { execute { RetryPendingTask(this)() } })
            // Only a pending record whose command is "member" offers the member dialog as a second
            // way to retry.
            if (record.command == "member") root.addView(button(getString(R.string.member_pay_retry_original), false) {
                execute { MemberDialogLoader(this, record)() }
            })
        }
        if (conflicted) {
            if (message != getString(R.string.store_conflict)) root.addView(label(getString(R.string.store_conflict), 15f))
            root.addView(button(getString(R.string.store_reload_latest), true) {
                // Needs table to be set; with a loaded order the task reloads that order, and
                // without one the table's order is loaded again.
                execute { if (order != null) ReloadLatestOrderTask(this)() else reloadOrderForTable(table!!) }
            })
        }
    }

    private fun drawTables() {
        row(
            button(getString(R.string.store_refresh), false) { execute { RefreshTask(this)() } },
            button(getString(R.string.store_history), false) { execute { history = repository.history(localeCode) } },
            button(getString(R.string.store_sign_out), false) { execute { SignOutTask(this)() } },
        )
        root.addView(label(getString(R.string.tables), 20f))
        // Empty when there is no session scope or no table data, which shows the "no tables"
        // label.
        val all = tables()
        if (all.isEmpty()) root.addView(label(getString(R.string.store_no_tables), 15f))
        all.forEach { entry ->
            val state = getString(when (entry.status) { "idle" -> R.string.store_idle; "dining" -> R.string.store_dining; else -> R.string.store_cleaning })
            val orders = entry.orders.joinToString(" ") { "#${it.number} ${money(it.totalMinor)}" }
            root.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setOnClickListener { execute { selectTableFromCell(entry) } }
                // The code button is drawn as primary (green) for every table that is not idle.
                addView(button(entry.code, entry.status != "idle") { execute { selectTableFromTableScreen(entry) } })
                addView(label("${entry.area} · ${getString(R.string.store_guests)} ${entry.seats} · $state $orders", 14f))
            })
        }
    }

    private fun drawHistory() {
        // Returns synchronously, without execute(), so it works as a plain state change.
        root.addView(button(getString(R.string.store_return_tables), false) { history = null; draw() })
        root.addView(label(getString(R.string.store_history), 20f))
        val orders = history.orEmpty()
        if (orders.isEmpty()) root.addView(label(getString(R.string.no_saved_sales), 15f))
        // Each past order is formatted in its own currency, not the catalog's.
        orders.forEach { root.addView(label("#${it.number} · ${it.tableCode} · ${it.status} · ${money(it.totalMinor, it.currency)}", 15f)) }
    }

    private fun drawOrder() {
        // draw() only reaches here when table is set, so this assertion holds for calls from
        // draw().
        val currentTable = table!!
        val currentOrder = order
        // A free table starts an empty draft, which the first save opens as a new order.
        if (draft == null && currentOrder == null && currentTable.status == "idle") draft = NativeDraft(currentTable.id, null, null, mapOf("lines" to emptyList<Any?>()), 0, false, false)
        row(
            button(getString(R.string.store_return_tables), false) { table = null; order = null; draft = null; conflicted = false; message = ""; draw() },
            button(getString(R.string.store_refresh), false) { execute { RefreshTask(this)() } },
            button(getString(R.string.store_sign_out), false) { execute { signOutFromOrderScreen() } },
        )
        // Shown only once an order exists; a new draft has no kitchen state.
        val kitchen = currentOrder?.let { getString(if (it.kitchenSent) R.string.store_kitchen_sent else R.string.store_kitchen_pending) }
        root.addView(label("${getString(R.string.store_table_title)} ${currentTable.code}" + (currentOrder?.let { " · #${it.number} · ${it.status} · $kitchen" } ?: ""), 20f))
        // The table's other orders become buttons; the one already loaded is left out.
        currentTable.orders.filter { it.id != currentOrder?.id }.forEach { summary -> root.addView(button("#${summary.number}", false) { execute { loadOrderForSummary(summary) } }) }
        // The menu is added only when the draft is editable. It sits above the cart because views
        // are added in order.
        if (canEdit()) menuPanel()
        cart = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { root.addView(it); fillCart(it) }
    }

    private fun menuPanel() {
        val catalog = repository.catalog ?: return
        // At 720dp width or more the grid uses 4 columns and is 640dp tall; below that, 2 columns
        // and 560dp.
        val desktop = resources.configuration.screenWidthDp >= 720
        // These Ref boxes are shared mutable state between the adapter, the search watcher, the
        // category buttons and menuPanelFilter. A filter replaces visible.element, and the adapter
        // sees the new list after notifyDataSetChanged.
        val visible = Ref.ObjectRef<List<NativeDish>>().apply { element = catalog.dishes }
        val query = Ref.ObjectRef<String>().apply { element = "" }
        val category = Ref.ObjectRef<Long?>()
        val grid = GridView(this).apply { numColumns = if (desktop) 4 else 2; verticalSpacing = dp(8); horizontalSpacing = dp(8) }
        val adapter = MenuPanelAdapter(visible, this, desktop).also { grid.adapter = it; menu = it }
        root.addView(label(getString(R.string.menu_title), 20f))
        // field() adds the search box to root at creation, which places it between the title and
        // the category strip.
        field(R.string.search_dishes).addTextChangedListener(MenuSearchWatcher(query, visible, catalog, adapter, grid, category))
        val categories = LinearLayout(this)
        categories.addView(button(getString(R.string.all_categories), false) { category.element = null; menuPanelFilter(visible, catalog, adapter, grid, category, query) })
        // One button per categoryId, labelled with the first dish found in that category; a blank
        // category name shows the "other" label.
        catalog.dishes.distinctBy { it.categoryId }.forEach { dish ->
            categories.addView(button(dish.categoryName.ifBlank { getString(R.string.other_category) }, false) {
                CategoryFilterAction(this, dish, category, visible, catalog, adapter, grid, query).invoke()
            })
        }
        root.addView(HorizontalScrollView(this).apply { addView(categories) })
        root.addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(if (desktop) 640 else 560)))
    }

    private fun fillCart(box: LinearLayout) {
        box.removeAllViews()
        val currentTable = table ?: return
        val currentOrder = order
        val currentDraft = draft
        box.addView(label(getString(R.string.store_order_title), 20f))
        // A draft takes precedence over the order's own lines; only without a draft are the server
        // lines listed.
        if (currentDraft != null) {
            if (currentDraft.lines.isEmpty()) box.addView(label(getString(R.string.empty_order), 15f))
            currentDraft.lines.forEachIndexed { index, line ->
                val text = label("${lineName(line)} × ${line["quantity"]}  ${money(lineMinor(line))}", 15f)
                if (!canEdit()) box.addView(text) else row(
                    text,
                    button("−", false) { execute(localChange = true) { persistDraft(draft!!.changeQuantity(index, -1)) } }
                        .apply { isEnabled = !(currentDraft.kitchenSent && index < currentDraft.originalLineCount) },
                    button("+", false) { execute(localChange = true) { persistDraft(draft!!.changeQuantity(index, 1)) } },
                    parent = box,
                )
            }
            if (currentDraft.kitchenSent && canEdit()) box.addView(label(getString(R.string.store_qty_locked), 12f))
        } else currentOrder?.lines?.forEach { box.addView(label("${it.name} × ${it.quantity}  ${money(it.lineTotalMinor, currentOrder.currency)}", 15f)) }
        // The server total is shown while the draft has no unsaved changes. Otherwise the total is
        // summed locally with lineMinor and shown as the draft total.
        if (currentOrder != null && currentDraft?.dirty != true) box.addView(label("${getString(R.string.store_server_total)} ${money(currentOrder.totalMinor, currentOrder.currency)}", 18f))
        else if (currentDraft != null) box.addView(label("${getString(R.string.store_draft_total)} ${money(currentDraft.lines.sumOf(::lineMinor))}", 18f))
        if (currentDraft != null && canEdit()) {
            val note = field(R.string.store_order_note, currentDraft.payload["note"] as? String ?: "", box)
            // An empty draft cannot be saved, so no order is created without lines.
            if (currentDraft.lines.isNotEmpty()) box.addView(button(getString(R.string.store_save_draft), true) { execute { save(note) } })
            // The reload button appears only for a dirty draft, and it asks first because the
            // local changes are discarded.
            if (currentDraft.dirty) box.addView(button(getString(R.string.store_reload_latest), false) {
                confirm(R.string.store_discard_confirm) { execute { reloadOrderForTable(currentTable) } }
            })
        }
        // With a pending command, a conflict or unsaved draft changes, none of the order actions
        // below is offered.
        if (pending != null || conflicted || currentDraft?.dirty == true) return
        val catalog = repository.catalog
        if (currentOrder != null) {
            // Each action needs both the order's own flag and the catalog permission.
            if (currentOrder.sendAllowed && catalog?.allowed("sendKitchen") == true) box.addView(button(getString(R.string.store_send_kitchen), true) { command("send", emptyMap()) })
            if (currentOrder.cashAllowed && catalog?.allowed("cashCheckout") == true) {
                val amount = field(R.string.cash_received, "", box).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
                box.addView(button(getString(R.string.store_cash_confirm), true) {
                    // Unparsable text becomes null. An amount below the total is refused: for a
                    // total of 1500 minor units, an entry worth 1000 shows the invalid-amount
                    // message.
                    val received = runCatching { Money.parseMinor(amount.text.toString().trim(), currentOrder.currency) }.getOrNull()
                    if (received == null || received < currentOrder.totalMinor) { message = getString(R.string.store_invalid_amount); refreshCart() }
                    else command("cash", mapOf("tenders" to listOf(mapOf("method" to "cash", "currency" to currentOrder.currency.name, "amountMinor" to received))))
                })
            }
            // Member payment needs the permission, the order's raw flag exactly true, and a status
            // of open or sent.
            if (catalog?.allowed("memberPayment") == true && currentOrder.raw["memberCheckoutAllowed"] == true && currentOrder.status in setOf("open", "sent")) {
                box.addView(button(getString(R.string.member_pay_title), false) {
                    memberDialog = NativeMemberPaymentDialog(this, repository, currentOrder) { result ->
                        memberDialog = null
                        // The result is applied only if the activity is not finishing when the
                        // dialog reports back.
                        if (!isFinishing) execute(task = CommandResultTask(result, this))
                    }.also { it.show() }
                })
            }
            if (currentOrder.voidAllowed && catalog?.allowed("voidOrder") == true) {
                val reason = field(R.string.store_void_reason, "", box)
                box.addView(button(getString(R.string.store_void_order), false) {
                    // A blank reason marks the field with an error and sends nothing; the sent
                    // reason is trimmed.
                    if (reason.text.isBlank()) reason.error = getString(R.string.store_void_reason)
                    else command("void", mapOf("reason" to reason.text.toString().trim()))
                })
            }
        }
        // Clearing is offered only for a table in status awaiting_clear, and only after a
        // confirmation.
        if (currentTable.status == "awaiting_clear" && catalog?.allowed("clearTable") == true) box.addView(button(getString(R.string.store_clear_table), false) {
            confirm(R.string.store_clear_table_confirm) { command("clear", emptyMap()) }
        })
    }

    // Opens the table with the draft, or saves the changes to its order; a typed note is kept first.
    private suspend fun save(note: EditText) {
        // The note is saved first, and the draft is read again afterwards, so the command carries
        // the updated payload.
        if (note.text.toString() != (draft!!.payload["note"] as? String ?: "")) DraftNoteSaver(this, note)()
        val currentDraft = draft!!
        // A draft without an orderId creates a new order; otherwise it replaces the existing one
        // using the draft's revision and key.
        CommandResultTask(repository.command(if (currentDraft.orderId == null) "create" else "replace", currentDraft.orderId, currentDraft.tableId, currentDraft.revision, currentDraft.payload, currentDraft.key), this)()
    }

    private fun command(action: String, payload: Map<String, Any?>) = execute {
        val currentTable = table!!
        val currentOrder = order
        // Clearing uses the table's revision and sends no order id; every other action requires a
        // loaded order and uses its revision.
        val revision = if (action == "clear") currentTable.revision else currentOrder!!.revision
        // The key is the table id with a "table:" prefix; table 5 gives "table:5".
        CommandResultTask(repository.command(action, currentOrder?.id.takeIf { action != "clear" }, currentTable.id, revision, payload, "table:${currentTable.id}"), this)()
    }

    /**
     * The pending record is read again and the conflict flag is cleared before the new state is
     * set.
     */
    suspend fun afterConfirmed(result: Map<String, Any?>) {
        pending = repository.pending()
        conflicted = false
        val settlement = (result["settlement"] as? Map<*, *>)?.let(::nativeObject)
        // A cash result with a settlement reports the change due in that settlement's currency;
        // any other result gets the generic confirmation.
        message = if (result["action"] == "cash" && settlement != null) {
            val currency = Currency.valueOf(nativeText(settlement, "currency"))
            getString(R.string.cash_change, Money.formatMinor(nativeLong(settlement, "changeMinor"), currency), currency.name)
        } else getString(R.string.store_action_confirmed)
        // If the result carries no order, order becomes null, and draft does too.
        order = result["order"]?.let { NativeOrder.parse(nativeObject(it)) }
        draft = order?.takeIf(NativeOrder::editable)?.draft()
        // The repository refresh finishes before refreshSelected reads the table list.
        repository.refresh(localeCode, false)
        refreshSelected()
    }

    // Re-reads the chosen table after a refresh; unsaved or pending work stays as it is.
    suspend fun refreshSelected() {
        val current = table ?: return
        // Becomes null if the table no longer appears in the refreshed list.
        table = tables().firstOrNull { it.id == current.id }
        if (draft?.dirty == true || pending != null) return
        // Keeps the currently loaded order when the table still lists it, and otherwise takes the
        // table's first order.
        val summary = table?.orders?.let { orders -> orders.firstOrNull { it.id == order?.id } ?: orders.firstOrNull() }
        if (summary != null) loadOrderForSummary(summary) else { order = null; draft = null }
    }

    // A saved draft that has changes reopens as it was; otherwise the table's order is loaded again.
    suspend fun selectTable(id: Long, reload: Boolean = true) {
        val saved = repository.restoreDraft(id)
        // Reloads straight from the table when reload is requested, no saved draft has changes and
        // nothing is pending. single() throws unless exactly one table has this id.
        if (reload && saved?.dirty != true && repository.pending() == null) return reloadOrderForTable(tables().single { it.id == id })
        val next = tables().single { it.id == id }
        table = next
        // The order comes from the saved draft's orderId, or else the table's first order. A
        // cached copy is preferred to a fresh load.
        order = (saved?.orderId ?: next.orders.firstOrNull()?.id)?.let { repository.cachedOrder(it) ?: repository.loadOrder(it, localeCode) }
        draft = saved ?: order?.takeIf(NativeOrder::editable)?.draft()
        conflicted = repository.lastCommand("table:$id")?.state == "CONFLICT"
        // A newly selected table opens at the top of the screen.
        lastScroll = 0
    }

    fun tables(): List<NativeTable> {
        // Without a session there is no scope, so the list is empty.
        val scope = repository.session?.scope ?: return emptyList()
        return repository.tableData?.let { NativeTables.parse(it, scope) }.orEmpty()
    }

    suspend fun persistDraft(next: NativeDraft) {
        // The draft is saved first; if saving throws, the screen keeps the previous draft.
        repository.saveDraft(next)
        draft = next
    }

    fun canEdit() = draft != null && pending == null && !conflicted &&
        repository.catalog?.allowed(if (order == null) "createOrder" else "replaceOrder") == true

    fun dishOptions(dish: NativeDish) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(8), dp(18), dp(8)) }
        val prices = RadioGroup(this).also { box.addView(it) }
        // Radio ids start at 1 because check(1) selects the first price, and the positive button
        // maps back with minus one.
        dish.prices.forEachIndexed { index, price -> prices.addView(RadioButton(this).apply { id = index + 1; text = "${price.label}  ${money(price.minor)}" }) }
        prices.check(1)
        val picks = dish.groups.flatMap { group ->
            box.addView(label("${group.name} (${getString(if (group.minimum > 0) R.string.store_required else R.string.store_optional)})", 15f))
            group.options.map { option ->
                CheckBox(this).apply { text = "${option.name}  ${money(option.minor)}"; isEnabled = option.available; box.addView(this) } to option
            }
        }
        val note = field(R.string.store_line_note, "", box)
        AlertDialog.Builder(this).setTitle(dish.displayName(localeCode)).setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.add_dish) { _, _ ->
                val line = runCatching {
                    // With no price checked, the id is -1, the index becomes -2 and the lookup
                    // throws. That exception, and any other from dish.line, becomes null and shows
                    // the specs-missing message.
                    dish.line(dish.prices[prices.checkedRadioButtonId - 1], picks.filter { it.first.isChecked }.map { it.second }, note.text.toString())
                }.getOrNull()
                if (line != null) execute(localChange = true, task = AddDishLineTask(this, line))
                else { message = getString(R.string.store_specs_missing); refreshCart() }
            }
            .show()
    }

    private fun lineName(line: Map<String, Any?>) =
        repository.catalog?.dishesById?.get(line["menuItemId"]?.let { nativeLong(line, "menuItemId") })?.displayName(localeCode) ?: "#${line["menuItemId"]}"

    private fun lineMinor(line: Map<String, Any?>): Long = runCatching {
        // Any failure here, such as no catalog, an unknown dish or bad quantity text, makes the
        // line count as 0.
        val dish = repository.catalog!!.dishesById.getValue(nativeLong(line, "menuItemId"))
        val level = line["priceLevel"]?.let { nativeLong(line, "priceLevel") }
        // The base price is the price with the line's level, or dish.priceMinor when none matches.
        val base = dish.prices.firstOrNull { it.level == level }?.minor ?: dish.priceMinor
        val picked = (line["modifiers"] as? List<*>).orEmpty().map { nativeLong(nativeObject(it), "optionItemId") }
        val extra = dish.groups.flatMap { it.options }.filter { it.id in picked }.sumOf { it.minor }
        // Quantity is decimal text. For "1.5" with base 1000 and options 200, the line is 1800;
        // for 0.5 × 1255 = 627.5, HALF_UP gives 628.
        BigDecimal(nativeText(line, "quantity")).multiply(BigDecimal.valueOf(base + extra)).setScale(0, RoundingMode.HALF_UP).longValueExact()
    }.getOrDefault(0L)

    private fun confirm(question: Int, action: () -> Unit) {
        AlertDialog.Builder(this).setMessage(question).setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> action() }.show()
    }

    /**
     * Without a catalog the default currency is USD; the result is the formatted amount followed
     * by the currency code.
     */
    fun money(minor: Long, currency: Currency = repository.catalog?.currency ?: Currency.USD) = "${Money.formatMinor(minor, currency)} ${currency.name}"

    /**
     * Null when the catalog defines no secondary currency.
     */
    fun secondaryMoney(minor: Long): String? = repository.catalog?.secondary?.let { "≈ ${money(it.minor(minor), it.currency)}" }

    /**
     * Converts dp to pixels and truncates toward zero.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun label(text: String, size: Float) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(0xff142846.toInt())
        setPadding(0, dp(4), 0, dp(4))
    }

    fun button(text: String, primary: Boolean, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        if (primary) { setBackgroundColor(green); setTextColor(Color.WHITE) }
        // Clicks are ignored while busy, which also covers actions that do not go through
        // execute().
        setOnClickListener { if (!busy) action() }
    }

    private fun field(hint: Int, value: String = "", parent: LinearLayout = root) = EditText(this).apply {
        this.hint = getString(hint)
        setText(value)
        isSingleLine = true
        // The field adds itself to its parent when created, so the order of calls is the order on
        // screen.
        parent.addView(this)
    }

    private fun row(vararg views: View, parent: LinearLayout = root) {
        // The row uses LinearLayout's default horizontal orientation.
        parent.addView(LinearLayout(this).apply { views.forEach { addView(it) } })
    }

    companion object {
        // The sign-in button: the password is read once and cleared from its field.
        @JvmStatic
        fun submitSignIn(address: EditText, store: EditText, employee: EditText, password: EditText, activity: NativePosActivity): Any? {
            val secret = password.text.toString()
            // The field is cleared even when execute() then drops the call because a task is
            // running.
            password.text.clear()
            activity.execute(loginAttempt = true) { activity.signIn(address.text.toString(), store.text.toString(), employee.text.toString(), secret) }
            return Unit
        }

        // A category button: the dish stands for its category.
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        internal fun selectCategory(
            activity: NativePosActivity, dish: NativeDish, category: Ref.ObjectRef<Long?>, visible: Ref.ObjectRef<List<NativeDish>>,
            catalog: NativeBootstrap, adapter: MenuPanelAdapter, grid: GridView, query: Ref.ObjectRef<String>,
        ): Any? {
            // Selecting a category keeps the current search text, since the filter applies both.
            category.element = dish.categoryId
            menuPanelFilter(visible, catalog, adapter, grid, category, query)
            return Unit
        }
    }
}

internal fun menuPanelFilter(
    visible: Ref.ObjectRef<List<NativeDish>>,
    catalog: NativeBootstrap,
    adapter: MenuPanelAdapter,
    grid: GridView,
    selectedCategory: Ref.ObjectRef<Long?>,
    query: Ref.ObjectRef<String>,
) {
    // A dish matches the search in any of its languages.
    val text = query.element.orEmpty().trim()
    // The category and the search text must both match; a null category or empty text lets every
    // dish through on that test.
    visible.element = catalog.dishes.filter { dish ->
        (selectedCategory.element == null || dish.categoryId == selectedCategory.element) &&
            (text.isEmpty() || (dish.names.values + dish.name).any { it.contains(text, ignoreCase = true) })
    }
    adapter.notifyDataSetChanged()
    // After the list changes, the grid jumps back to its first item.
    grid.setSelection(0)
}
