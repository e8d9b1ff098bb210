/*
 * Runs one screen task and turns any failure into updated pending and conflict state plus a
 * message for the user. Cancellation is rethrown as a fresh CancellationException and is not
 * reported, while every other exception goes through handleFailure. The finally step always clears
 * the busy flags, then either reloads the cart or only redraws.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.R
import java.util.concurrent.CancellationException

internal class TaskExecutor(
  private val task: suspend () -> Unit,
  private val activity: NativePosActivity,
  private val loginAttempt: Boolean,
  private val localChange: Boolean,
) {
  suspend fun execute() {
    try {
      task()
    } catch (failure: CancellationException) {
      throw CancellationException()
    } catch (failure: Exception) {
      handleFailure(failure)
    } finally {
      finishRun()
    }
  }

  private suspend fun handleFailure(failure: Exception) {
    activity.pending = activity.repository.pending()
    // A conflict is flagged only when a table is selected and its last command under "table:<id>"
    // has state CONFLICT; with no table it is false.
    activity.conflicted =
      activity.table?.let { table -> activity.repository.lastCommand("table:${table.id}")?.state == "CONFLICT" } == true
    // This runs after pending is reloaded, because the message check on activity.pending depends
    // on the fresh value.
    activity.message = failureMessage(failure)

  }

  // Maps a failed task to the message shown to the user.
  private fun failureMessage(failure: Exception): String {
    val http = failure as? NativeHttpFailure

    // The first matching branch wins, so a 401 during login shows the credentials message before
    // the generic auth one, and any pending work shows the uncertain message before the 409 and
    // 403 checks.
    return when {
      failure.message == "NATIVE_PASSWORD_CONFIRM" -> activity.getString(R.string.connection_password_mismatch)
      failure.message == "NATIVE_PASSWORD_FORMAT" ||
        http?.status == 422 && activity.repository.session?.initialPasswordChangeRequired == true -> activity.getString(R.string.connection_password_invalid)
      failure.message == "NATIVE_INVALID_SERVER" || failure.message == "NATIVE_HTTP_REQUIRES_LAN" -> activity.getString(R.string.connection_invalid_address)
      failure.message == "NATIVE_SERVER_CHANGE_BLOCKED" -> activity.getString(R.string.connection_pending_server)
      http?.code == "NATIVE_POS_DISABLED" -> activity.getString(R.string.connection_module_disabled)
      http?.code == "NATIVE_CONNECTION_UNAVAILABLE" -> activity.getString(R.string.connection_unavailable)
      http?.code == "NATIVE_TLS_FAILED" -> activity.getString(R.string.connection_tls_failed)
      http?.code == "NATIVE_INCOMPATIBLE_SERVER" || http?.status == 404 -> activity.getString(R.string.connection_wrong_server)
      http?.status == 402 -> activity.getString(R.string.connection_subscription)
      loginAttempt && http?.status == 401 -> activity.getString(R.string.connection_credentials)
      http?.code == "NATIVE_CLOSED_ORDERS_DENIED" ||
        http?.code == "NATIVE_POS_PERMISSION" ||
        http?.code == "NATIVE_POS_OWNER" -> activity.getString(R.string.store_capability_off)
      http?.status == 401 ||
        http?.status == 402 ||
        http?.code == "NATIVE_ORIGINAL_EMPLOYEE_REQUIRED" ||
        http?.code == "NATIVE_EMPLOYEE_CHANGED" ||
        http?.code == "NATIVE_POS_SCOPE" -> activity.getString(R.string.store_auth_required)
      activity.pending != null -> activity.getString(R.string.store_uncertain)
      http?.status == 409 -> activity.getString(R.string.store_conflict)
      http?.status == 401 || http?.status == 402 || http?.status == 403 -> activity.getString(R.string.store_auth_required)
      else -> activity.getString(R.string.operation_failed)
    }
  }

  private fun finishRun() {
    activity.busy = false
    activity.setUiBusy(false)
    // The cart reloads only after a local change with a session, no pending work and no conflict;
    // otherwise the screen is just redrawn.
    if (localChange && activity.repository.session != null && activity.pending == null && !activity.conflicted) activity.refreshCart()
    else activity.draw()
  }
}
