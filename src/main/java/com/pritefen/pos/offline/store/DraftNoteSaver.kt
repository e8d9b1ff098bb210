/*
 * Replaces the current draft's note with the text field's content and persists it; the draft must
 * already exist.
 */
package com.pritefen.pos.offline.store

import android.widget.EditText

internal class DraftNoteSaver(private val activity: NativePosActivity, private val text: EditText) {
  suspend operator fun invoke() {
    activity.persistDraft(activity.draft!!.note(text.text.toString()))
  }
}
