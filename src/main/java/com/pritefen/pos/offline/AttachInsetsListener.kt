/*
 * Requests an insets pass once the view attaches, removing itself first so later re-attaches don't
 * trigger it.
 */
package com.pritefen.pos.offline

import android.view.View
import androidx.core.view.ViewCompat

internal class AttachInsetsListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        view.removeOnAttachStateChangeListener(this)
        ViewCompat.requestApplyInsets(view)
    }
    override fun onViewDetachedFromWindow(view: View) = Unit
}
