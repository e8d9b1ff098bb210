/*
 * Submits the initial password change in the activity's locale, then reloads the pending state so
 * the screen shows what is still outstanding.
 */
package com.pritefen.pos.offline.store

internal class InitialPasswordChanger(
  private val activity: NativePosActivity,
  private val current: String,
  private val newPassword: String,
  private val confirm: String,
) {
  suspend operator fun invoke() {
    activity.repository.changeInitialPassword(current, newPassword, confirm, activity.localeCode)
    activity.pending = activity.repository.pending()
  }
}
