/*
 * Builds the whole cashier UI in code, either a welcome screen (sample ledger, paired ledger,
 * pairing by code, store mode and portals) or a cashier screen with a menu grid, the draft order
 * and a cash field. onCreate loads the mode, and loadMode picks welcome or cashier, loads the
 * menu, currency, draft and tender, then calls render and refresh. render rebuilds the entire view
 * tree with empty panels, so refresh must follow it to fill in the order lines, the menu and the
 * checkout state. Most user actions go through act, which holds the busy flag, while the cash text
 * is kept in SharedPreferences under a sample or paired key.
 */
package com.pritefen.pos.offline

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowInsetsCompat
import com.pritefen.pos.offline.data.LocalOrder
import com.pritefen.pos.offline.data.OrderLine
import com.pritefen.pos.offline.domain.CashTenderDraft
import com.pritefen.pos.offline.domain.CashierLayout
import com.pritefen.pos.offline.domain.Currency
import com.pritefen.pos.offline.domain.InitialScreen
import com.pritefen.pos.offline.domain.Money
import com.pritefen.pos.offline.domain.OrderDisplay
import com.pritefen.pos.offline.domain.PixelEdges
import com.pritefen.pos.offline.domain.SafeWindowPadding
import com.pritefen.pos.offline.domain.SampleCatalog
import com.pritefen.pos.offline.store.NativePosActivity
import com.pritefen.pos.offline.sync.ConnectionFailure
import com.pritefen.pos.offline.sync.MenuItem
import com.pritefen.pos.offline.ui.DishIllustration
import com.pritefen.pos.offline.ui.UiLanguages
import com.pritefen.pos.offline.ui.WindowsLoginIllustration
import com.pritefen.pos.offline.update.NativeUpdateActivity
import java.io.IOException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The offline cashier: the welcome screen, then the sample or the paired ledger. */
class MainActivity : Activity() {
    val app: OfflineApplication get() = application as OfflineApplication
    /**
     * SupervisorJob keeps one failed child from cancelling the others, Main.immediate runs
     * launched work at once when already on the main thread, and any uncaught failure shows
     * operation_failed; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, _ -> toast(R.string.operation_failed) },
    )
    /**
     * Holds the "welcome" and "entered" flags that loadMode passes to InitialScreen.showWelcome.
     */
    private val modePrefs get() = getSharedPreferences("preview-mode", MODE_PRIVATE)
    private val uiPrefs get() = getSharedPreferences("preview-ui", MODE_PRIVATE)
    private val tenderPrefs get() = getSharedPreferences("preview-tender", MODE_PRIVATE)
    /**
     * Separates the stored tender of the two ledgers, e.g. paired mode writes "paired-order",
     * "paired-text" and "paired-automatic", so switching modes never restores the other ledger's
     * cash text.
     */
    private val tenderKey get() = if (app.pairedMode) "paired" else "sample"

    var language = "zh"
    /**
     * Set in loadMode only when the cashier is shown; refresh returns early on the welcome screen,
     * so it never reads an unset draft.
     */
    lateinit var draft: LocalOrder
    var currency = Currency.USD
    internal var tender: CashTenderDraft? = null
    lateinit var cash: EditText
    lateinit var checkout: Button
    /**
     * While true, act drops new actions and refresh keeps checkout disabled.
     */
    var busy = false
    /**
     * Holds "SAMPLE", "UNPAIRED", "EXPIRED" or the binding's own state, as set by
     * refreshConnection.
     */
    var connectionState = "SAMPLE"
    var pending = 0
    var mobileOrder = false
    var category = "all"
    /**
     * The scroll listeners record these positions so refresh can reapply them after render
     * replaces the scroll views.
     */
    var menuScrollY = 0
    var orderScrollY = 0

    private var welcome = false
    private var hasBinding = false
    private var menu: List<MenuItem> = emptyList()
    private var search = ""
    /**
     * Set only around the programmatic setText in showTender, so the cash watcher does not treat
     * that text as a user edit.
     */
    private var typing = false
    private var observers: Job? = null
    /**
     * A placeholder until render computes the layout from the real screen size and font scale.
     */
    private var layout = CashierLayout.forWidth(360)
    private var status: TextView? = null
    private var menuScroll: ScrollView? = null
    private var orderScroll: ScrollView? = null
    private val categoryButtons = mutableMapOf<String, Button>()
    private lateinit var menuGrid: LinearLayout
    private lateinit var orderLines: LinearLayout
    private lateinit var orderTitle: TextView
    private lateinit var totalText: TextView

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        language = uiPrefs.getString("language", "zh") ?: "zh"
        // Runs through act, so busy stays set while the mode loads and a tap made during loading
        // is ignored.
        act { loadModeAndObserve() }
    }

    override fun onStop() {
        // Saves the cash text before the activity stops, so restoreTender can bring it back later.
        persistTender()
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** One action at a time; MainActivity.action shows its failure and frees the screen again. */
    private fun act(block: suspend () -> Unit) {
        // A second action while one runs is dropped, not queued.
        if (busy) return
        busy = true
        scope.launch { action(block) }
    }

    fun toast(id: Int) = Toast.makeText(this, id, Toast.LENGTH_SHORT).show()

    suspend fun loadMode() {
        val dao = app.database.ledger()
        // Read from the paired database even in sample mode, because the welcome screen shows the
        // paired-ledger button only when a binding exists.
        hasBinding = app.pairedDatabase.ledger().binding() != null
        welcome = InitialScreen.showWelcome(
            modePrefs.getBoolean("welcome", false), modePrefs.getBoolean("entered", false),
            dao.currentDraft() != null, hasBinding,
        )
        if (!welcome) {
            // A ledger with no cycle yet is initialized before a draft is requested.
            if (dao.cycle() == null) app.ledger.initialize()
            reloadMenu()
            // The currency comes from the open draft first, then in paired mode from the cached
            // connection, and otherwise defaults to USD.
            currency = dao.currentDraft()?.let { Currency.valueOf(it.currency) }
                ?: (if (app.pairedMode) app.connection.cached()?.currency else null) ?: Currency.USD
            draft = app.ledger.draft(currency)
            // Must follow the draft lookup, since the restore compares the stored order id and the
            // tender with this draft.
            restoreTender()
            refreshConnection()
        }
        render()
        refresh()
    }

    fun observeMode() {
        // The previous observers are cancelled first, so entering a mode again never leaves two
        // collectors running.
        observers?.cancel()
        observers = null
        if (welcome || !app.pairedMode) return updateStatus()
        observers = scope.launch {
            // The binding job is a child of the observers job, so one cancel stops both it and the
            // pending-count collection.
            launch { ObserveBindingJob(app.pairedDatabase, this@MainActivity)() }
            app.pairedDatabase.ledger().pendingCount().collect(ObservePendingCollector(this@MainActivity))
        }
    }

    suspend fun refreshConnection() {
        val binding = if (app.pairedMode) app.pairedDatabase.ledger().binding() else null
        connectionState = when {
            !app.pairedMode -> "SAMPLE"
            binding == null -> "UNPAIRED"
            // An ACTIVE binding whose expiry has passed counts as EXPIRED, e.g. expiresAtMillis
            // 1000 at time 2000; any other state is used as stored.
            binding.state == "ACTIVE" && binding.expiresAtMillis <= System.currentTimeMillis() -> "EXPIRED"
            else -> binding.state
        }
    }

    fun updateStatus() {
        // status is null on the welcome screen, so nothing is written there; any unlisted state,
        // EXPIRED included, shows connection_expired, and e.g. ACTIVE with 3 pending reads as the
        // active text, then awaiting_upload for 3.
        status?.text = if (!app.pairedMode) getString(R.string.sample_notice) else getString(
            when (connectionState) {
                "ACTIVE" -> R.string.connection_active
                "REVIEW" -> R.string.connection_review
                "REVOKED" -> R.string.connection_revoked
                "UNPAIRED" -> R.string.connection_unpaired
                else -> R.string.connection_expired
            },
        ) + " · " + if (pending > 0) getString(R.string.awaiting_upload, pending) else getString(R.string.uploaded)
    }

    suspend fun reloadMenu() {
        // In paired mode the menu is the cached connection's items, or empty when nothing is
        // cached.
        menu = if (app.pairedMode) app.connection.cached()?.items.orEmpty() else SampleCatalog.items
    }

    fun persistTender() {
        // With no tender, nothing is written and any earlier stored values stay.
        val value = tender ?: return
        tenderPrefs.edit().putString("$tenderKey-order", value.orderId).putString("$tenderKey-text", value.text)
            .putBoolean("$tenderKey-automatic", value.automatic).apply()
    }

    fun restoreTender() {
        // The automatic flag defaults to true when nothing was stored.
        tender = CashTenderDraft.restore(
            draft.orderId, draft.totalMinor, currency, tenderPrefs.getString("$tenderKey-order", null),
            tenderPrefs.getString("$tenderKey-text", null), tenderPrefs.getBoolean("$tenderKey-automatic", true),
        )
        showTender()
    }

    private fun showTender() {
        val text = tender?.text ?: return
        // Skips the work when the cash field is not built yet (welcome screen) or already shows
        // this text.
        if (!::cash.isInitialized || cash.text.toString() == text) return
        typing = true
        cash.setText(text)
        typing = false
    }

    suspend fun refresh() {
        if (welcome) return
        val dao = app.database.ledger()
        // The order is re-read after each change, and the old draft is kept if the row is gone.
        draft = dao.order(draft.orderId) ?: draft
        val lines = dao.lines(draft.orderId)
        // The tender is adjusted to the new total, then saved and shown again.
        tender = tender?.totalChanged(draft.totalMinor, currency)
        persistTender()
        showTender()
        orderTitle.text = getString(R.string.local_order_title) + " " + number(draft) + " · " + currency.name
        totalText.text = getString(R.string.total) + " " + Money.formatMinor(draft.totalMinor, currency) + " " + currency.name
        orderLines.removeAllViews()
        if (lines.isEmpty()) orderLines.addView(label(getString(R.string.empty_order)))
        lines.forEach { orderLines.addView(lineRow(it)) }
        // The selected category is drawn fully opaque and the others at 0.6.
        categoryButtons.forEach { (id, button) -> button.alpha = if (id == category) 1f else 0.6f }
        menuGrid.removeAllViews()
        // A dish is shown when its category matches (or "all" is chosen) and its name in the
        // current language contains the trimmed search, ignoring case.
        val shown = menu.filter {
            (category == "all" || it.categoryId == category) && it.name(language).contains(search.trim(), ignoreCase = true)
        }
        if (shown.isEmpty()) menuGrid.addView(label(getString(R.string.menu_empty)))
        // Dishes fill rows of layout.columns, and short rows are padded with empty weighted views
        // so cells keep equal width, e.g. 7 dishes in 3 columns give rows of 3, 3 and 1 plus two
        // fillers.
        shown.chunked(layout.columns).forEach { row ->
            menuGrid.addView(LinearLayout(this).apply {
                row.forEach { addView(dishCell(it), LinearLayout.LayoutParams(0, -2, 1f)) }
                repeat(layout.columns - row.size) { addView(View(context), LinearLayout.LayoutParams(0, 0, 1f)) }
            })
        }
        // Checkout needs an idle screen and a positive total, and in paired mode also an ACTIVE
        // connection.
        checkout.isEnabled = !busy && draft.totalMinor > 0 && (!app.pairedMode || connectionState == "ACTIVE")
        // Posted so the scroll happens after the new views are laid out.
        menuScroll?.let { view -> view.post { view.scrollTo(0, menuScrollY) } }
        orderScroll?.let { view -> view.post { view.scrollTo(0, orderScrollY) } }
    }

    fun render() {
        val config = resources.configuration
        // Zero sizes are raised to 1 before the layout is chosen.
        layout = CashierLayout.forViewport(config.screenWidthDp.coerceAtLeast(1), config.screenHeightDp.coerceAtLeast(1), config.fontScale)
        // References to the old views are dropped, since the views built below replace them.
        status = null
        menuScroll = null
        orderScroll = null
        categoryButtons.clear()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xfff4f7f3.toInt())
        }
        if (welcome) renderWelcome(root) else renderCashier(root)
        val original = PixelEdges(dp(12), dp(12), dp(12), dp(12))
        // Each inset pass combines the 12dp base padding with the system bars, display cutout and
        // keyboard insets, and the platform insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { view, platform ->
            val insets = WindowInsetsCompat.toWindowInsetsCompat(platform)
            fun edges(type: Int) = insets.getInsets(type).let { PixelEdges(it.left, it.top, it.right, it.bottom) }
            val padding = SafeWindowPadding.combine(
                original, edges(WindowInsetsCompat.Type.systemBars()),
                edges(WindowInsetsCompat.Type.displayCutout()), edges(WindowInsetsCompat.Type.ime()),
            )
            view.setPadding(padding.left, padding.top, padding.right, padding.bottom)
            platform
        }
        // The base padding applies until the first insets arrive.
        root.setPadding(original.left, original.top, original.right, original.bottom)
        root.addOnAttachStateChangeListener(AttachInsetsListener())
        setContentView(root)
    }

    private fun renderWelcome(root: LinearLayout) {
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(page) })
        page.addView(label(getString(R.string.welcome_title), 26f))
        page.addView(label(getString(R.string.welcome_brand_detail) + " " + getString(R.string.welcome_scope)))
        page.addView(WindowsLoginIllustration(this), LinearLayout.LayoutParams(-1, dp(180)))
        page.addView(label(getString(R.string.welcome_choice_title), 19f))
        val entered = modePrefs.getBoolean("entered", false)
        page.addView(button(getString(if (entered) R.string.resume_ledger else R.string.start_samples)) { enter(paired = false) })
        if (hasBinding) page.addView(button(getString(R.string.use_paired_ledger)) { enter(paired = true) })
        page.addView(label(getString(R.string.welcome_pair_detail)))
        val code = EditText(this).apply {
            hint = getString(R.string.pair_code)
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        page.addView(code)
        val pairStatus = label("")
        page.addView(button(getString(R.string.pair_device)) {
            // The code is read when the button is clicked, before the action starts.
            val input = code.text.toString().trim()
            act {
                val savedWelcome = modePrefs.getBoolean("welcome", false)
                // The flags are committed before pairing; on a failure other than cancellation the
                // welcome flag goes back to its earlier value and the error is shown, while
                // "entered" stays true.
                modePrefs.edit().putBoolean("welcome", false).putBoolean("entered", true).commit()
                try {
                    pairConnection(input)
                } catch (error: Exception) {
                    if (error !is CancellationException) {
                        modePrefs.edit().putBoolean("welcome", savedWelcome).commit()
                        pairStatus.text = failure(error)
                    }
                    // Rethrown so act's runner still handles the failure and frees the screen.
                    throw error
                }
            }
        })
        page.addView(pairStatus)
        page.addView(label(getString(R.string.store_mode_detail)))
        page.addView(button(getString(R.string.store_mode)) { startActivity(Intent(this, NativePosActivity::class.java)) })
        page.addView(label(getString(R.string.web_cashier_welcome_scope)))
        page.addView(button(getString(R.string.web_cashier_title)) { CashierPortal.open(this) })
        page.addView(row(*tools()))
        page.addView(label(getString(R.string.demo_notice) + " " + getString(R.string.offline_boundary) + " " + getString(R.string.illustration_notice), 12f))
    }

    private fun enter(paired: Boolean) {
        // Paired mode is set and the flags committed before the mode is reloaded.
        app.setPairedMode(paired)
        modePrefs.edit().putBoolean("welcome", false).putBoolean("entered", true).commit()
        act { loadModeAndObserve() }
    }

    /**
     * Order matters: the server codes in the message win, and because SSLException is an
     * IOException it must be tested before the general network case.
     */
    private fun failure(error: Exception): String = when {
        error.message == "DEVICE_REVOKED" -> getString(R.string.connection_revoked)
        error.message == "SYNC_REVIEW_REQUIRED" -> getString(R.string.connection_review)
        error is SSLException -> getString(R.string.connection_tls_failed)
        error is IOException && error !is ConnectionFailure -> getString(R.string.connection_unavailable)
        else -> getString(R.string.operation_failed) + " (" + error.message + ")"
    }

    /**
     * Built anew on each call, since a view can have only one parent.
     */
    private fun tools() = arrayOf(
        button(getString(R.string.language_settings)) { chooseLanguage() },
        button(getString(R.string.member_portal_open)) { MemberPortal.open(this) },
        button(getString(R.string.support_portal_title)) { act { SupportPortal.open(this, app.nativeStore.server) } },
        button(getString(R.string.update_check)) { startActivity(Intent(this, NativeUpdateActivity::class.java)) },
    )

    private fun renderCashier(root: LinearLayout) {
        root.addView(row(
            button(getString(R.string.return_welcome)) {
                // The welcome flag is committed before the reset runs, so the welcome screen is
                // the one chosen next.
                modePrefs.edit().putBoolean("welcome", true).commit()
                act { resetToWelcome() }
            },
            button(getString(R.string.saved_sales_title)) { act { showSavedSales() } },
            button(getString(R.string.daily_close)) { act { confirmDailyClose() } },
            button(getString(R.string.refresh_and_upload)) { act { pullAndRefresh() } },
            button(getString(R.string.change_currency)) { act { switchCurrency() } },
            *tools(),
        ))
        status = label("", 13f).also { root.addView(it) }
        updateStatus()
        val menuPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        menuPanel.addView(row(
            *(listOf("all" to getString(R.string.all_categories)) + menu.distinctBy { it.categoryId }.map { it.categoryId to it.category(language) })
                .map { (id, name) ->
                    button(name) {
                        category = id
                        // Launched directly rather than through act, so filtering still works
                        // while an action is busy.
                        scope.launch { refreshAfterCategoryChoice() }
                    }.also { categoryButtons[id] = it }
                }.toTypedArray(),
        ))
        menuPanel.addView(EditText(this).apply {
            hint = getString(R.string.search_dishes)
            setSingleLine(true)
            // Restores the query after a rebuild; it is set before the watcher is attached, so it
            // starts no refresh.
            setText(search)
            addTextChangedListener(watcher {
                search = it
                scope.launch { refreshAfterSearchEdit() }
            })
        })
        menuGrid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        menuScroll = ScrollView(this).apply {
            addView(menuGrid)
            setOnScrollChangeListener { _, _, y, _, _ -> menuScrollY = y }
        }
        menuPanel.addView(menuScroll, LinearLayout.LayoutParams(-1, 0, 1f))

        val orderPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), 0, 0, 0)
        }
        orderTitle = label("", 19f).also { orderPanel.addView(it) }
        orderLines = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        orderScroll = ScrollView(this).apply {
            addView(orderLines)
            setOnScrollChangeListener { _, _, y, _, _ -> orderScrollY = y }
        }
        orderPanel.addView(orderScroll, LinearLayout.LayoutParams(-1, 0, 1f))
        totalText = label("", 18f).also { orderPanel.addView(it) }
        cash = EditText(this).apply {
            hint = getString(R.string.cash_received)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setSingleLine(true)
            // Filled before the watcher is attached, so restored text does not count as an edit.
            setText(tender?.text)
            addTextChangedListener(watcher {
                // Only user edits change the tender and are saved at once.
                if (!typing) {
                    tender = tender?.edited(it)
                    persistTender()
                }
            })
        }
        orderPanel.addView(cash)
        checkout = button(getString(R.string.cash_checkout)) { act { SettleCashAction(this)() } }
        orderPanel.addView(row(button(getString(R.string.clear_order)) { confirmClear() }, checkout))
        orderPanel.addView(label(getString(if (app.pairedMode) R.string.paired_notice else R.string.demo_notice), 12f))

        // Wide screens show the menu and a fixed-width order panel side by side; narrow screens
        // show one panel and a button to switch.
        if (layout.wide) {
            root.addView(LinearLayout(this).apply {
                addView(menuPanel, LinearLayout.LayoutParams(0, -1, 1f))
                addView(orderPanel, LinearLayout.LayoutParams(dp(layout.orderWidthDp), -1))
            }, LinearLayout.LayoutParams(-1, 0, 1f))
        } else {
            root.addView(button(getString(if (mobileOrder) R.string.menu_title else R.string.local_order_title)) {
                mobileOrder = !mobileOrder
                // The switch rebuilds the screen, so a refresh must fill the new panel.
                render()
                scope.launch { refreshAfterPanelSwitch() }
            })
            root.addView(if (mobileOrder) orderPanel else menuPanel, LinearLayout.LayoutParams(-1, 0, 1f))
        }
    }

    private fun dishCell(item: MenuItem): View {
        // Prices are looked up by currency name, and a missing price disables the dish.
        val price = item.prices[currency.name]
        val name = item.name(language)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(4), dp(4), dp(4))
            // Drinks are recognised by the English category name containing "drink", whatever the
            // UI language.
            val drink = item.category("en").contains("drink", ignoreCase = true)
            addView(ImageView(context).apply {
                // A numeric id seeds the illustration directly, and any other id uses its hash.
                setImageDrawable(DishIllustration(item.id.toIntOrNull() ?: item.id.hashCode(), drink))
            }, LinearLayout.LayoutParams(-1, dp(if (layout.compact) 48 else 88)))
            addView(button(name) { act { AddMenuItemLine(this@MainActivity, item, price)() } }.apply {
                contentDescription = getString(R.string.add_dish) + " " + name
                // A dish can be added only when it has a price in this currency and is eligible
                // for offline cash.
                isEnabled = price != null && item.offlineCashEligible
            })
            // Ineligibility is reported before a missing price.
            addView(label(when {
                !item.offlineCashEligible -> getString(R.string.requires_online_rules)
                price == null -> getString(R.string.price_unavailable)
                else -> Money.formatMinor(price, currency) + " " + currency.name
            }, 13f))
        }
    }

    private fun lineRow(line: OrderLine) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(label("${line.nameSnapshot} × ${line.quantity}   ${Money.formatMinor(line.lineTotalMinor, currency)}"))
        addView(row(
            button("-1 ${line.nameSnapshot}") { act { decrementLineAndRefresh(line) } },
            button("+1 ${line.nameSnapshot}") { act { incrementLineAndRefresh(line) } },
        ))
    }

    private fun confirmClear() {
        // Clearing needs confirmation, and the clear itself runs through act.
        AlertDialog.Builder(this).setMessage(R.string.clear_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.clear_order) { _, _ -> act { ClearDraftAction(this)() } }
            .show()
    }

    private suspend fun showSavedSales() {
        val orders = loadRecentPaidOrders(app.database.ledger())
        // Each sale is formatted in its own currency, whatever the current one is.
        val text = if (orders.isEmpty()) getString(R.string.no_saved_sales) else orders.joinToString("\n") { order ->
            val orderCurrency = Currency.valueOf(order.currency)
            "${number(order)} · ${order.currency} · ${getString(R.string.total)} ${Money.formatMinor(order.totalMinor, orderCurrency)}" +
                " · ${getString(R.string.cash_received)} ${Money.formatMinor(order.receivedMinor, orderCurrency)}" +
                " · ${getString(R.string.cash_change, Money.formatMinor(order.changeMinor, orderCurrency), order.currency)}"
        }
        AlertDialog.Builder(this).setTitle(R.string.saved_sales_title).setMessage(text)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    private suspend fun confirmDailyClose() {
        val dao = app.database.ledger()
        // With no cycle, nothing is shown.
        val cycle = dao.cycle() ?: return
        val paid = dao.cyclePaid(cycle.cycleId)
        // Sums the paid totals of this cycle for one currency, e.g. two USD sales of 150 and 250
        // minor units give 400.
        fun sum(currency: Currency) = Money.formatMinor(paid.filter { it.currency == currency.name }.sumOf { it.totalMinor }, currency)
        AlertDialog.Builder(this).setTitle(R.string.daily_close)
            .setMessage(getString(R.string.daily_close_explanation, paid.size, sum(Currency.USD), sum(Currency.KHR)))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.daily_close) { _, _ -> act { dailyCloseCycle(cycle) } }
            .show()
    }

    private fun chooseLanguage() {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The dialog is created before the buttons, so each button can dismiss it.
        val dialog = AlertDialog.Builder(this).setTitle(R.string.language_settings).setView(list)
            .setNegativeButton(android.R.string.cancel, null).create()
        UiLanguages.labels.forEachIndexed { index, name ->
            list.addView(button(name) {
                dialog.dismiss()
                // The code is taken at the same index as the chosen label.
                language = UiLanguages.codes[index]
                // Committed synchronously before the screen is rebuilt in the new language.
                uiPrefs.edit().putString("language", language).commit()
                render()
                scope.launch { refresh() }
            })
        }
        dialog.show()
    }

    /**
     * Orders with no positive display number show a bare "#".
     */
    private fun number(order: LocalOrder) = if (order.displayNumber > 0) "#" + OrderDisplay.number(order.displayNumber) else "#"

    /**
     * Truncates toward zero, e.g. 12dp at density 2.75 gives 33 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(value: CharSequence, size: Float = 15f) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(0xff1d2b22.toInt())
    }

    private fun button(value: CharSequence, click: () -> Unit) = Button(this).apply {
        text = value
        isAllCaps = false
        setOnClickListener { click() }
    }

    /**
     * A horizontal scroll lets long rows of buttons scroll instead of being squeezed.
     */
    private fun row(vararg views: View) = HorizontalScrollView(this).apply {
        addView(LinearLayout(context).apply { views.forEach { addView(it) } })
    }

    private fun watcher(changed: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
        // Only the finished text is reported, once per change.
        override fun afterTextChanged(text: Editable?) = changed(text.toString())
    }
}
