/*
 * Refreshes the repository, loads a member recovery snapshot for one command and shows a payment
 * dialog that runs its result as a command-result task.
 */
package com.pritefen.pos.offline.store

internal class MemberDialogLoader(
  private val activity: NativePosActivity,
  private val original: NativeCommandRecord,
) {
  suspend operator fun invoke() {
    activity.repository.refresh(activity.localeCode, true)
    val snapshot = activity.repository.loadMemberRecovery(original, activity.localeCode)
    val dialog = NativeMemberPaymentDialog(
      activity,
      activity.repository,
      snapshot,
      original,
    ) { result ->
      activity.memberDialog = null
      // The dialog reference is cleared first, and the result runs only while the activity is not
      // finishing.
      if (!activity.isFinishing) {
        activity.execute(task = CommandResultTask(result, activity))
      }
    }
    dialog.show()
    activity.memberDialog = dialog
  }
}
