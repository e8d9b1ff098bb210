package com.pritefen.pos.offline

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import stubs.AndroidKeyStoreStub
import stubs.SyncServer

/** The real MainActivity driven as a user does, with the sync stand-in up; settle() lets its work finish. */
class PairedScreen {
    init {
        AndroidKeyStoreStub.install()
        SyncServer.start()
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land")
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app get() = activity.app

    init {
        settle()
    }

    /** Runs the main looper until no action runs and [done] holds for a few rounds in a row. */
    fun settle(done: () -> Boolean = { true }) =
        settleMainLooper(rounds = 4, millis = 30_000, pause = 20, describe = { ": ${texts()}" }) { !activity.busy && done() }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun views() = views(activity.window.decorView) + (dialog()?.window?.decorView?.let(::views) ?: emptyList())

    fun texts() = views().filterIsInstance<TextView>().filter { it !is EditText && it.isShown }.map { it.text.toString() }

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    fun button(label: String) = views().filterIsInstance<Button>().lastOrNull { it.isShown && it.text.toString() == label }
        ?: error("no button $label: ${texts()}")

    fun tap(label: String) {
        button(label).performClick()
        settle()
    }

    fun tap(id: Int) = tap(string(id))

    fun dialog(): AlertDialog? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    fun confirm() {
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    fun pair(code: String = SyncServer.issuePairCode()) {
        views().filterIsInstance<EditText>().single { it.isShown && it.hint == string(R.string.pair_code) }.setText(code)
        tap(R.string.pair_device)
    }

    /** Until the sync work queued so far has run (the periodic one once), so that it makes no request later. */
    fun awaitSync() {
        val work = WorkManager.getInstance(app)
        settle {
            work.getWorkInfosForUniqueWork("pritefen-paired-push").get().all { it.state.isFinished } &&
                work.getWorkInfosForUniqueWork("pritefen-paired-recovery").get().single().nextScheduleTimeMillis > System.currentTimeMillis() + 60_000
        }
    }

    /** The paired ledger's status line: connection state and pending count. */
    fun status() = texts().single { it.contains(" · ") && !it.startsWith(string(R.string.local_order_title)) }
}
