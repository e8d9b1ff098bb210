/*
 * Adds a lang query to the member page address, based on the saved UI language, and asks the user
 * to confirm before anything leaves the app. A browser opens only after the positive button is
 * pressed. If no app can handle the link, a second dialog shows the full address as text instead.
 */
package com.pritefen.pos.offline

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.pritefen.pos.offline.ui.UiLanguages

private const val URL = "https://pos.example/user-app/"

/** Shows a notice, then opens the member landing page in a browser. */
object MemberPortal {
    fun open(activity: Activity) {
        val prefs = activity.getSharedPreferences("preview-ui", Activity.MODE_PRIVATE)
        // Defaults to "zh" when no language has been saved yet.
        val language = prefs.getString("language", "zh") ?: "zh"
        val uri = Uri.parse(URL).buildUpon()
            .appendQueryParameter("lang", UiLanguages.webLocale(language))
            .build()
        AlertDialog.Builder(activity)
            .setTitle(R.string.member_portal_title)
            .setMessage(R.string.member_portal_notice)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.member_portal_open) { _, _ ->
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE),
                    )
                } catch (_: ActivityNotFoundException) {
                    // Appending the uri lets the user copy the address by hand when no activity
                    // can open it.
                    AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.member_portal_browser_required) + "\n" + uri)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
            .show()
    }
}
