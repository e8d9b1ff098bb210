/*
 * Shows one dialog per activity where the cashier enters a server address, checks it, and opens
 * the web cashier in a browser. A tap on the open button parses the address with
 * CashierPortalPolicy and then runs a check in a coroutine scope that belongs to this dialog.
 * CashierLaunchGate guards each attempt and decides from the store's blocked state and the
 * still-current test whether the launch goes ahead. Dismissing the dialog closes the gate, cancels
 * the scope and drops the map entry. The address is saved only after the browser intent has
 * started.
 */
package com.pritefen.pos.offline

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.pritefen.pos.offline.ui.CashierLaunchGate
import com.pritefen.pos.offline.ui.CashierPortalPolicy
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal object CashierPortal {
    /**
     * Weak keys let a destroyed activity be collected; each activity holds at most one dialog. The
     * dialog refers to its activity, so it is held weakly too, or the key would never be cleared.
     */
    private val dialogs = WeakHashMap<Activity, WeakReference<AlertDialog>>()

    fun open(activity: Activity) {
        // A cleared weak reference counts as no dialog showing, so a new one is built.
        if (activity.isFinishing || activity.isDestroyed || dialogs[activity]?.get()?.isShowing == true) return
        val preferences = activity.getSharedPreferences("web-cashier", android.content.Context.MODE_PRIVATE)
        val nativePreferences = activity.getSharedPreferences("native-login", android.content.Context.MODE_PRIVATE)
        // The scope runs on the main thread so its body can touch views, and it lives only until
        // the dismiss listener cancels it.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val launchGate = CashierLaunchGate()
        // Converts 16 dp to pixels. For example, a density of 2.0 gives 32 px.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        content.addView(TextView(activity).apply { setText(R.string.web_cashier_detail) })
        val address = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine(true)
            // Prefill order: the address this portal saved, then the native login's address, then
            // a built-in default with its trailing "/api" removed.
            setText(
                preferences.getString("server-address", null)
                    ?: nativePreferences.getString("server-address", null)
                    ?: "https://pos.example/api".removeSuffix("/api"),
            )
            hint = "http://192.168.1.10:8086"
            contentDescription = activity.getString(R.string.connection_server)
        }
        content.addView(address)
        content.addView(TextView(activity).apply { setText(R.string.web_cashier_address_help) })
        val status = TextView(activity).apply { setPadding(0, padding / 2, 0, 0) }
        content.addView(status)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.web_cashier_title)
            .setView(content)
            .setPositiveButton(R.string.web_cashier_open, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The dialog is registered before it is shown, so the guard at the top of this method
        // already sees it.
        dialogs[activity] = WeakReference(dialog)
        // Dismissing the dialog cancels any check still running, so a late result cannot start the
        // browser.
        dialog.setOnDismissListener {
            launchGate.close()
            scope.cancel()
            dialogs.remove(activity)
        }
        dialog.setOnShowListener {
            // The button exists only after the dialog is shown. Replacing its listener here stops
            // a tap from closing the dialog before the check ends.
            val open = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            open.setOnClickListener {
                // A refused begin() means the tap is ignored. The parse-failure path and the
                // coroutine's finally block each call finish() to release the gate.
                if (!launchGate.begin()) return@setOnClickListener
                val requestedAddress = address.text.toString()
                val uiPreferences = activity.getSharedPreferences("preview-ui", android.content.Context.MODE_PRIVATE)
                val requestedLanguage = uiPreferences.getString("language", "zh") ?: "zh"
                val server = try {
                    CashierPortalPolicy.parse(requestedAddress)
                } catch (error: IllegalArgumentException) {
                    status.setText(
                        if (error.message == "CASHIER_ANDROID_LOOPBACK") {
                            R.string.web_cashier_loopback
                        } else {
                            R.string.web_cashier_address_invalid
                        },
                    )
                    launchGate.finish()
                    return@setOnClickListener
                }
                val endpoint = CashierPortalPolicy.endpoint(server, requestedLanguage)
                // The inputs stay locked while the check runs. The finally block unlocks them only
                // if the dialog is still open.
                open.isEnabled = false
                address.isEnabled = false
                status.setText(R.string.web_cashier_checking)
                scope.launch {
                    try {
                        val store = (activity.application as OfflineApplication).nativeStore
                        val blocked = store.updateBlocked()
                        // The request is still valid only if the dialog shows the same address and language.
                        val stillCurrent = dialog.isShowing &&
                            !activity.isFinishing &&
                            !activity.isDestroyed &&
                            address.text.toString() == requestedAddress &&
                            (uiPreferences.getString("language", "zh") ?: "zh") == requestedLanguage
                        if (!launchGate.ready(blocked, stillCurrent)) {
                            // If the request is stale, the status is left unchanged, because the
                            // dialog may be gone or the input may have changed.
                            if (stillCurrent) {
                                status.setText(R.string.web_cashier_native_blocked)
                            }
                            return@launch
                        }
                        // The browser starts before the save. If no browser is found,
                        // ActivityNotFoundException skips both the save and the dismiss.
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(endpoint.toASCIIString()))
                                .addCategory(Intent.CATEGORY_BROWSABLE),
                        )
                        preferences.edit().putString("server-address", server.address).apply()
                        dialog.dismiss()
                    } catch (e: ActivityNotFoundException) {
                        status.setText(R.string.web_cashier_browser_required)
                    } catch (e: CancellationException) {
                    } catch (e: Exception) {
                        // Cancellation from dismissal is caught just above, so it never shows this
                        // failure text.
                        status.setText(R.string.web_cashier_check_failed)
                    } finally {
                        launchGate.finish()
                        // After a successful launch the dialog is already dismissed, so the inputs
                        // are not unlocked.
                        if (dialog.isShowing) {
                            open.isEnabled = true
                            address.isEnabled = true
                        }
                    }
                }
            }
        }
        dialog.show()
    }
}
