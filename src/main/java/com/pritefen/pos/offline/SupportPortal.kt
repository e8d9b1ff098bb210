/*
 * Builds the support address from the configured server and saved UI language through
 * SupportPortalPolicy, then hands it straight to a browser with no confirmation step. If nothing
 * can open it, a dialog says a browser is needed, without showing the address.
 */
package com.pritefen.pos.offline

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.pritefen.pos.offline.store.NativeServerConfig
import com.pritefen.pos.offline.ui.SupportPortalPolicy

/** Opens the support page derived from the configured server in a browser. */
object SupportPortal {
    fun open(activity: Activity, server: NativeServerConfig) {
        val preferences = activity.getSharedPreferences("preview-ui", Activity.MODE_PRIVATE)
        val language = preferences.getString("language", "zh") ?: "zh"
        val url = SupportPortalPolicy.endpoint(server, language)
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url.toASCIIString()))
                    .addCategory(Intent.CATEGORY_BROWSABLE),
            )
        } catch (_: ActivityNotFoundException) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.support_portal_title)
                .setMessage(R.string.support_portal_browser_required)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
