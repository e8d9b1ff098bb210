/*
 * Host part, not product code: starts the app as a device would, with Robolectric as its host, and
 * relays a user from the terminal. Run by stubs/start (its own JVM, started with the stand-ins'
 * settings). It starts the stand-in servers, the real OfflineApplication with its manifest's content
 * providers installed (ProviderInstallingTestRunner), then MainActivity, and reads one command a
 * line on standard input:
 *   show               what the screen shows: texts, [n] buttons, {n hint} fields (with a flagged field's error),
 *                      [-] disabled buttons and choices, the open dialog, the last toast
 *   tap LABEL | tap N  click the button (or dialog button, or list item) with that label, or number N of `show`
 *   type N TEXT        type TEXT into field N of `show` (replacing its text)
 *   back               the back key
 *   open               start the activity that the app asked for; any other intent is printed. The
 *                      install-unknown-apps settings intent stands for the user allowing it
 *   png FILE           save a PNG of the screen
 *   wait [MS]          let the app work for MS milliseconds (default 1000)
 *   feed KEY=VALUE …   the stand-in update feed's answer: version, versionCode, notes, ids (comma list),
 *                      sequence, enabled, otherKey (sign with a key the app does not trust)
 *   sync STATUS CODE   the sync stand-in answers its next authorized request with this error, e.g. 503 SERVICE_UNAVAILABLE
 *   store lose | store deny CAP | store allow CAP   the store stand-in loses its next reply, or denies/allows a capability
 *   quit
 * After each command the main looper and the app's background work are let settle.
 */
package stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.pritefen.pos.offline.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(ProviderInstallingTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val activity get() = stack.last().get()
    private var targets = emptyList<View>()

    @Test
    fun run() {
        AndroidKeyStoreStub.install()
        SyncServer.start()
        UpdateFeed.start()
        val storePort = Integer.getInteger("store.port", 8086)
        // another run holding the port: the store stand-in takes a free one and prints it
        StoreServer.start(if (runCatching { java.net.ServerSocket(storePort).close() }.isSuccess) storePort else 0)
        stack += Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        println("Started. Commands: show, tap LABEL|N, type N TEXT, back, open, png FILE, wait [MS], feed KEY=VALUE, sync STATUS CODE, quit")
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (word) {
                    "show" -> Unit
                    "tap" -> tap(rest)
                    "type" -> type(rest.substringBefore(' ').toInt(), rest.substringAfter(' ', ""))
                    "back" -> back()
                    "open" -> open()
                    "png" -> png(File(rest.ifEmpty { "screen.png" }))
                    "wait" -> waitFor(rest.toLongOrNull() ?: 1000)
                    "feed" -> feed(rest)
                    "sync" -> rest.split(' ').let { (status, code) -> SyncServer.failNext(status.toInt(), code); println("sync: next request answered $status $code") }
                    "store" -> if (rest == "lose") StoreServer.loseNextAck() else StoreServer.deny(rest.substringAfter(' '), rest.startsWith("deny"))
                    "quit", "exit" -> break
                    else -> { println("unknown command: $word"); continue }
                }
                settle()
                if (word != "png") show()
            } catch (error: Throwable) {
                println("! ${error.javaClass.simpleName}: ${error.message}")
                settle()
            }
        }
    }

    /** Runs the main looper, its frames and the app's background threads until nothing is left. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        val deadline = System.currentTimeMillis() + 15_000
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(20))
            quiet = if (looper.isIdle && !busyThreads() && (activity as? MainActivity)?.busy != true) quiet + 1 else 0
            Thread.sleep(40)
        }
        while (stack.size > 1 && activity.isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().restart().resume()
            looper.idleFor(Duration.ofMillis(20))
        }
    }

    /** Lets time pass as on a device: the main looper's clock follows the real one, so the app's timers fire. */
    private fun waitFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * The app's background work: a running thread of the app's, AndroidX's, OkHttp's or the coroutines' code,
     * also while it calls into the host's parts (the package manager's shadow); not a stand-in server's thread.
     */
    private fun busyThreads(): Boolean = Thread.getAllStackTraces().any { (thread, trace) ->
        thread.isAlive && thread.state == Thread.State.RUNNABLE && thread !== Thread.currentThread() &&
            trace.lastOrNull { frame -> listOf("com.pritefen.", "androidx.", "okhttp3.", "kotlinx.coroutines.", "stubs.").any(frame.className::startsWith) }
                ?.className?.startsWith("stubs.") == false
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun show() {
        val found = ArrayList<View>()
        println("== ${activity.javaClass.simpleName} ==")
        walk(activity.window.decorView, found, "  ")
        dialog()?.let { open ->
            println("-- dialog --")
            (open as? AlertDialog)?.let { alert ->
                shadowOf(alert).title?.let { println("  title: $it") }
                runCatching { shadowOf(alert).items }.getOrNull()?.forEachIndexed { index, item ->
                    println("  item: ${item}"); found += ItemTarget(alert, index, item)
                }
            }
            walk(open.window!!.decorView, found, "  ")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        shadowOf(activity).peekNextStartedActivity()?.let { println("the app asked for: ${it.component?.className ?: it.action} ${it.data ?: ""} (open)") }
        targets = found
    }

    private fun walk(view: View, found: MutableList<View>, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.toString()?.trim().orEmpty()
        when {
            view is EditText -> {
                found += view
                println("$indent{${found.size} ${view.hint ?: "field"}} = \"${view.text}\"" + (view.error?.let { " (error: $it)" } ?: ""))
            }
            view is CompoundButton -> {
                val mark = if (view.isChecked) "(x)" else "( )"
                if (view.isEnabled) { found += view; println("$indent[${found.size}] $mark $text") } else println("$indent[-] $mark $text (disabled)")
            }
            view.isClickable && view.isEnabled && (text.isNotEmpty() || view !is TextView) -> {
                found += view
                println("$indent[${found.size}] ${text.ifEmpty { "(${view.javaClass.simpleName}: ${describe(view)})" }}")
            }
            view.isClickable && text.isNotEmpty() -> println("$indent[-] $text (disabled)")
            text.isNotEmpty() -> println(indent + text.replace("\n", "\n$indent"))
        }
        if (view is ViewGroup && view !is AdapterView<*> || view is AdapterView<*> && view.childCount > 0) {
            for (i in 0 until (view as ViewGroup).childCount) walk(view.getChildAt(i), found, "$indent ")
        }
        if (view is AdapterView<*> && view.childCount < (view.adapter?.count ?: 0)) {
            println("$indent (${view.adapter.count} items, ${view.childCount} on screen)")
        }
    }

    private fun describe(view: View): String = view.contentDescription?.toString()
        ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).mapNotNull { (group.getChildAt(it) as? TextView)?.text?.toString() }.joinToString(" / ")
        }.orEmpty()

    private fun tap(label: String) {
        val target = label.toIntOrNull()?.let { targets.getOrNull(it - 1) }
            ?: targets.firstOrNull { (it as? TextView)?.text?.toString()?.trim().equals(label, true) }
            ?: targets.firstOrNull { it is ItemTarget && it.label.toString().equals(label, true) }
            ?: targets.firstOrNull { describe(it).contains(label, true) }
            ?: error("no button \"$label\"")
        if (target is ItemTarget) {
            shadowOf(target.dialog).clickOnItem(target.index)
            return
        }
        val parent = target.parent
        if (parent is AdapterView<*> && !target.hasOnClickListeners()) {
            val position = parent.getPositionForView(target)
            parent.performItemClick(target, position, parent.getItemIdAtPosition(position))
        } else {
            target.performClick()
        }
    }

    private fun type(number: Int, text: String) {
        val field = targets.getOrNull(number - 1) as? EditText ?: error("no field $number")
        field.requestFocus()
        field.setText(text)
    }

    private fun back() {
        val open = dialog()
        if (open != null) open.onBackPressed() else activity.onBackPressed()
    }

    private fun open() {
        val intent: Intent = shadowOf(activity).nextStartedActivity
            ?: shadowOf(activity.application).nextStartedActivity
            ?: return println("the app asked for no activity")
        val name = intent.component?.className
        val own = name?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (own != null && Activity::class.java.isAssignableFrom(own)) {
            stack.last().pause().stop()
            @Suppress("UNCHECKED_CAST")
            stack += Robolectric.buildActivity(own as Class<Activity>, intent).setup()
        } else if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            println("the user allowed installs from this app (${intent.data}); tap Install again")
        } else {
            println("intent: action=${intent.action} data=${intent.data} type=${intent.type} extras=${intent.extras?.keySet()}" +
                if (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) " (read permission granted)" else "")
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { println("  wraps: ${it.action} ${it.data}") }
        }
    }

    private fun feed(settings: String) {
        settings.split(' ').filter { '=' in it }.forEach { setting ->
            val value = setting.substringAfter('=')
            when (setting.substringBefore('=')) {
                "version" -> UpdateFeed.version = value
                "versionCode" -> UpdateFeed.versionCode = value.toLong()
                "notes" -> UpdateFeed.notes = value.replace('_', ' ')
                "ids" -> UpdateFeed.installationIds.apply { clear(); addAll(value.split(',').filter(String::isNotEmpty)) }
                "sequence" -> UpdateFeed.sequence = value.toLong()
                "enabled" -> UpdateFeed.enabled = value.toBoolean()
                "otherKey" -> UpdateFeed.signWithOtherKey = value.toBoolean()
                else -> println("unknown feed setting: $setting")
            }
        }
        println("feed: ${UpdateFeed.version} (${UpdateFeed.versionCode}) ids=${UpdateFeed.installationIds} enabled=${UpdateFeed.enabled} otherKey=${UpdateFeed.signWithOtherKey}")
    }

    private fun png(file: File) {
        val views = listOfNotNull(activity.window.decorView, dialog()?.window?.decorView)
        val root = views.first()
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    /** A list item of an AlertDialog, tapped through the dialog. */
    private class ItemTarget(val dialog: AlertDialog, val index: Int, val label: CharSequence) : View(dialog.context)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
