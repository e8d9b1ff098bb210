/*
 * Base for the cashier screen tests. Each test starts MainActivity through Robolectric and drives
 * it by finding shown buttons, fields and dialogs by their label or hint, then clicking or typing.
 * After each action, settle waits until the main looper is idle, the activity is not busy and no
 * other runnable thread is executing app, AndroidX or coroutine code. The @Before step installs
 * AndroidKeyStoreStub and a wide landscape window, so it runs before start. settleMainLooper is
 * also called by PairedScreen.
 */
package com.pritefen.pos.offline

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Drives the real MainActivity as a user does and lets its coroutines and Room work finish. */
abstract class CashierScreenTest {
    /**
     * Set by start; every helper reads it through activity, so calling a helper before start
     * throws an uninitialized-property error.
     */
    private lateinit var screen: ActivityController<MainActivity>
    protected val activity: MainActivity get() = screen.get()
    protected val app get() = RuntimeEnvironment.getApplication() as OfflineApplication

    @Before
    fun standIns() {
        stubs.AndroidKeyStoreStub.install()
        // Sets a 1280x800 dp landscape window; tests that need a narrow window set their own
        // qualifiers before start.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land")
    }

    protected fun start(): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return activity
    }

    protected fun restart() {
        // Destroys the current activity in lifecycle order and builds a new one, so tests can
        // check what a fresh activity shows.
        screen.pause().stop().destroy()
        start()
    }

    protected fun startSamples() = start().also { tap(R.string.start_samples) }

    /** Until [shown] holds, the main looper is idle, no action is running and no app, AndroidX or coroutine code runs. */
    protected fun settle(shown: () -> Boolean = { true }) =
        settleMainLooper(rounds = 4, millis = 20_000, pause = 10) { !activity.busy && !working() && shown() }

    /**
     * Looks for any other RUNNABLE thread with a frame from the app package, androidx or
     * kotlinx.coroutines anywhere in its stack. This catches background Room and coroutine work
     * that an idle main looper does not reveal.
     */
    private fun working() = Thread.getAllStackTraces().any { (thread, trace) ->
        thread !== Thread.currentThread() && thread.state == Thread.State.RUNNABLE &&
            trace.any { frame -> listOf("com.pritefen.", "androidx.", "kotlinx.coroutines.").any(frame.className::startsWith) }
    }

    protected fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /**
     * Depth-first walk that returns the view itself followed by all its descendants; a view that
     * is not a ViewGroup gives just itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Adds the open dialog's window, so labels and buttons inside a dialog are found along with
     * those in the activity.
     */
    protected fun views(): List<View> = views(activity.window.decorView) + (openDialog()?.window?.decorView?.let(::views) ?: emptyList())

    /**
     * EditText is a TextView, so it is dropped here to keep typed text from being read as a label;
     * hidden views are dropped too.
     */
    protected fun texts() = views().filterIsInstance<TextView>().filter { it !is EditText && it.isShown }.map { it.text.toString() }

    /**
     * Dialog views come after activity views, so last picks the dialog's button when both show the
     * same label. Throws NoSuchElementException if no shown button matches.
     */
    protected fun button(label: String) = views().filterIsInstance<Button>().last { it.isShown && it.text.toString() == label }

    protected fun tap(label: String, shown: () -> Boolean = { true }) {
        button(label).performClick()
        settle(shown)
    }

    protected fun tap(id: Int, shown: () -> Boolean = { true }) = tap(string(id), shown)

    /**
     * single throws when no shown field has this hint or when more than one does.
     */
    private fun field(hint: String) = views().filterIsInstance<EditText>().single { it.isShown && it.hint == hint }

    protected fun type(hint: String, text: String, shown: () -> Boolean = { true }) {
        field(hint).setText(text)
        settle(shown)
    }

    protected fun type(hint: Int, text: String, shown: () -> Boolean = { true }) = type(string(hint), text, shown)

    /**
     * Returns the current text of the field with this hint, not the view.
     */
    protected fun field(hint: Int) = field(string(hint)).text.toString()

    /**
     * getLatestDialog can return a dismissed dialog, so only a dialog that is still showing
     * counts.
     */
    protected fun openDialog(): AlertDialog? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    protected fun message() = shadowOf(openDialog()!!).message.toString()

    protected fun confirm() {
        openDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    protected fun toasts() = ShadowToast.shownToastCount()

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Reads paid orders straight from the sample ledger, without going through the screen.
     */
    protected fun paidOrders() = runBlocking { app.sampleDatabase.ledger().recentPaid() }
}

/** Runs the main looper until it is idle and [quiet] holds for [rounds] rounds in a row; fails after [millis]. */
internal fun settleMainLooper(rounds: Int, millis: Long, pause: Long, describe: () -> String = { "" }, quiet: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + millis
    var count = 0
    while (count < rounds) {
        // Checked before each round, so a screen that never settles fails with the describe text
        // instead of hanging.
        check(System.currentTimeMillis() < deadline) { "the screen did not settle${describe()}" }
        looper.idle()
        // A single busy round resets the streak. With rounds = 4, four quiet checks in a row are
        // needed, so work that pauses briefly between steps is not taken as finished.
        count = if (looper.isIdle && quiet()) count + 1 else 0
        // Sleeping gives background threads time to run between checks.
        Thread.sleep(pause)
    }
}
