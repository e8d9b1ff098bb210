/*
 * Runs a modal payment from a member's balance for one order. The cashier enters a member code,
 * lookup fetches the member and an identity challenge, verify confirms identity by photo or device
 * check, and submit charges the balance. Every network step goes through launch, which runs one
 * step at a time, disables the controls, maps failures to status texts and wipes the member state.
 * Dismissing the dialog calls close, which cleans up, and then calls onFinished with the result.
 * With a recovery record, the member code and checkout are rebuilt from the recorded operation
 * instead of the current order.
 */
package com.pritefen.pos.offline.store

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pritefen.pos.offline.R
import com.pritefen.pos.offline.domain.Money
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeMemberPaymentDialog(
    private val activity: Activity,
    internal val repository: NativePosRepository,
    private val order: NativeOrder,
    internal val recovery: NativeCommandRecord? = null,
    private val onFinished: (Map<String, Any?>?) -> Unit,
) {
    /**
     * SupervisorJob keeps one failed step from cancelling the scope. Main.immediate lets the
     * blocks touch views directly. The scope is cancelled in close, so a reply that arrives after
     * dismissal is dropped.
     */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Construction throws when no session exists. The captured scope is later compared with the
     * live session's scope before lookup is offered again.
     */
    internal val scope = repository.session?.scope ?: error("NATIVE_LOGIN_REQUIRED")
    private var closed = false
    /**
     * Set to false by background(). After that, launch refuses new work and a submit already
     * queued fails its check.
     */
    private var foreground = true
    /**
     * Guards against a second tap starting a parallel step while one is in flight.
     */
    internal var busy = false
    private lateinit var dialog: AlertDialog
    /**
     * Stays null unless memberCheckout returns, so onFinished receives null after a cancel or any
     * failure.
     */
    private var result: Map<String, Any?>? = null
    private val root = column()
    internal val details = column()
    internal val status = text("")
    internal val code = EditText(activity).apply {
        hint = activity.getString(R.string.member_pay_code)
        isSingleLine = true
        isSaveEnabled = false
        filters = arrayOf(InputFilter.LengthFilter(40))
        inputType = InputType.TYPE_CLASS_TEXT
    }
    internal val pin = EditText(activity).apply {
        hint = activity.getString(R.string.member_pay_pin)
        isSingleLine = true
        isSaveEnabled = false
        filters = arrayOf(InputFilter.LengthFilter(6))
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Keeps the autofill service from seeing or offering to save the payment PIN.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
    }
    /**
     * checkout and challenge are assigned together at the end of a successful lookup and cleared
     * together on failure, close or a new lookup. submit needs both.
     */
    internal var checkout: NativeMemberCheckout? = null
    internal var challenge: NativeMemberChallenge? = null
    internal var photo: Bitmap? = null
    internal var verify: Button? = null
    /**
     * Starts disabled. It is enabled only by a mode 0 lookup or by a successful verify.
     */
    internal val pay = button(R.string.member_pay_submit) { submit() }.apply {
        isEnabled = false
    }
    internal val search = button(R.string.member_pay_lookup) { lookup() }

    fun show() {
        recovery?.let {
            // In recovery, the code comes from the recorded operation and stays locked, because
            // the finally block in launch re-enables the field only when recovery is null.
            code.setText(NativeMemberCheckout.originalMemberCode(it.operation()))
            code.isEnabled = false
        }
        root.setPadding(18.dp, 8.dp, 18.dp, 8.dp)
        root.addView(
            text(
                activity.getString(
                    R.string.member_pay_amount,
                    Money.formatMinor(order.totalMinor, order.currency),
                    order.currency.name
                ),
                21f,
            )
        )
        root.addView(code)
        root.addView(search)
        root.addView(status)
        root.addView(details)
        root.addView(pay)
        // The dismiss listener calls close before onFinished, so the views and secrets are wiped
        // before the caller sees the result.
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.member_pay_title)
            .setView(ScrollView(activity).apply {
                addView(root)
                isFillViewport = true
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create().also { created ->
                created.setOnDismissListener { close(); onFinished(result) }
                created.setOnShowListener {
                    // window can be null, so the flags are applied only if a window exists once
                    // the dialog is shown.
                    created.window?.run {
                        // Keep the typed member PIN and the member photo out of
                        // screenshots and recents thumbnails.
                        setFlags(
                            WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE,
                        )
                        // Resizing instead of panning lets the ScrollView keep the pay button
                        // reachable above the keyboard.
                        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    }
                }
            }
        dialog.show()
    }

    fun background() {
        foreground = false
        // Dismissing reaches close and onFinished through the listener. If show never ran, only
        // close runs and onFinished is not called.
        if (::dialog.isInitialized) dialog.dismiss() else close()
    }

    private fun close() {
        // Both dismissal and background() can arrive here, so the second call is a no-op.
        if (closed) return
        closed = true
        work.cancel()
        pin.text.clear()
        code.text.clear()
        challenge?.clear()
        challenge = null
        checkout = null
        details.removeAllViews()
        // The bitmap is recycled only after details has dropped the ImageView that draws it.
        photo?.recycle()
        photo = null
    }

    /**
     * Wipes any previous member first, so a challenge or PIN from an earlier code can never be
     * paid against a new lookup.
     */
    private fun lookup() = launch {
        challenge?.clear()
        challenge = null
        checkout = null
        pin.text.clear()
        details.removeAllViews()
        photo?.recycle()
        photo = null
        pay.isEnabled = false
        val source = repository.lookupMember(code.text.toString(), recovery)
        // Orders without a table id are rejected before any challenge is requested.
        val next = recovery?.let {
            NativeMemberCheckout.original(scope, source, it.operation())
        } ?: NativeMemberCheckout(
            scope,
            source,
            order.id,
            order.tableId ?: error("NATIVE_MEMBER_NOT_ALLOWED"),
            order.revision,
            order.totalMinor,
            order.currency,
        )
        // The current session scope, order, online state and memberPayment permission are passed
        // in, and any exception from this call ends the lookup before memberChallenge runs.
        next.requireCurrent(
            repository.session?.scope,
            order,
            repository.online,
            repository.catalog?.allowed("memberPayment") == true,
        )
        val nextChallenge = repository.memberChallenge(next, recovery)
        // Assigned only after the challenge arrives, so a failed step leaves both fields null.
        checkout = next
        challenge = nextChallenge
        details.addView(text(source.name, 20f))
        details.addView(text(activity.getString(
            R.string.member_pay_balance,
            Money.formatMinor(source.balanceMinor, source.currency),
            source.currency.name,
        )))
        // The PIN field appears only for members who need it, and submit checks it for exactly six
        // digits.
        if (source.paymentPinRequired) details.addView(pin)
        // Mode 0: no identity check, 1: photo check, 2 and 3: device check.
        when (nextChallenge.mode) {
            0 -> {
                status.setText(R.string.member_pay_no_identity)
                pay.isEnabled = true
            }
            1 -> {
                val image = repository.memberPhoto(next, nextChallenge)
                // Decoding runs off the main thread. The first pass sets only the bounds, so it
                // reads the type and size without allocating pixels.
                photo = withContext(Dispatchers.Default) {
                    val options = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                    }
                    BitmapFactory.decodeByteArray(image, 0, image.size, options)
                    // For example, a 1600x900 JPEG fails here because its width exceeds 1200. That
                    // IllegalArgumentException has no mapped message, so it shows the generic or
                    // uncertain text.
                    require(
                        options.outMimeType == "image/jpeg" &&
                            options.outWidth in 1..1200 &&
                            options.outHeight in 1..1200
                    )
                    BitmapFactory.decodeByteArray(image, 0, image.size)
                        ?: error("NATIVE_MEMBER_PHOTO_UNAVAILABLE")
                }
                // The download and decoding take time, so the challenge is checked again before
                // the photo is shown.
                check(nextChallenge.live()) { "NATIVE_MEMBER_CHALLENGE_EXPIRED" }
                val imageView = ImageView(activity).apply {
                    setImageBitmap(photo)
                    adjustViewBounds = true
                    maxHeight = 240.dp
                    contentDescription = activity.getString(R.string.member_pay_photo)
                }
                details.addView(imageView)
                status.setText(R.string.member_pay_photo)
                verify = button(R.string.member_pay_manual_confirm) { verify() }
                    .also { details.addView(it) }
            }
            // No pay button is offered in these modes until verifyMember returns true.
            2, 3 -> {
                status.setText(R.string.member_pay_device_wait)
                details.addView(text(activity.getString(R.string.member_pay_no_fallback)))
                verify = button(R.string.member_pay_device_check) { verify() }
                    .also { details.addView(it) }
            }
        }
    }

    private fun verify() = launch {
        val activeChallenge = challenge ?: error("NATIVE_MEMBER_CHALLENGE_UNVERIFIED")
        // On false, the status returns to waiting. The finally block in launch re-enables verify
        // because a challenge still exists and pay is still off.
        if (repository.verifyMember(
            checkout ?: error("NATIVE_MEMBER_NOT_ALLOWED"),
            activeChallenge,
            recovery,
        )) {
            status.setText(R.string.member_pay_verified)
            verify?.isEnabled = false
            pay.isEnabled = true
        } else {
            status.setText(R.string.member_pay_device_wait)
        }
    }

    private fun submit() {
        val current = checkout ?: return
        val activeChallenge = challenge ?: return
        // Checked on the main thread before any network call. For example, "12345" sets the field
        // error and returns without launching.
        if (current.member.paymentPinRequired && !pin.text.toString().matches(Regex("[0-9]{6}"))) {
            pin.error = activity.getString(R.string.member_pay_pin)
            return
        }
        launch {
            // A failed check throws with this exact message, and launch maps that message to the
            // expired text.
            check(foreground && activeChallenge.live()) {
                "NATIVE_MEMBER_CHALLENGE_EXPIRED"
            }
            val entered = if (current.member.paymentPinRequired) pin.text.toString() else null
            // The entered value lives only in a local, so the field is empty even if the call
            // hangs or fails.
            pin.text.clear()
            result = try {
                repository.memberCheckout(current, activeChallenge, entered, recovery)
            } finally {
                // The challenge is single-use, so it is cleared whether or not
                // the checkout went through.
                activeChallenge.clear()
                challenge = null
            }
            // Triggers the dismiss listener, which closes the dialog and passes result to
            // onFinished.
            dialog.dismiss()
        }
    }

    private fun launch(block: suspend () -> Unit) {
        // A tap made while closed, busy or in the background is ignored silently.
        if (closed || busy || !foreground) return
        busy = true
        code.isEnabled = false
        search.isEnabled = false
        verify?.isEnabled = false
        pay.isEnabled = false
        work.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // This catch must come before the Exception catch because CancellationException is
                // an Exception subclass. Rethrowing lets cancellation end the coroutine instead of
                // showing a failure text.
                throw CancellationException()
            } catch (error: Exception) {
                pin.text.clear()
                pay.isEnabled = false
                status.setText(
                    when {
                        error is NativeHttpFailure && error.code == "MODULE_DISABLED" ->
                            R.string.member_pay_module_closed
                        error.message == "NATIVE_MEMBER_BALANCE" ->
                            R.string.member_pay_balance_invalid
                        error.message == "NATIVE_MEMBER_PIN" ->
                            R.string.member_pay_pin
                        error.message == "NATIVE_MEMBER_CHALLENGE_EXPIRED" ->
                            R.string.member_pay_expired
                        error is NativeHttpFailure && error.status in setOf(401, 402, 403) ->
                            R.string.member_pay_auth_required
                        repository.pending() != null -> R.string.store_uncertain
                        else -> R.string.member_pay_failed
                    }
                )
                challenge?.clear()
                challenge = null
                checkout = null
                details.removeAllViews()
                photo?.recycle()
                photo = null
            } finally {
                busy = false
                if (!closed) {
                    // Search comes back only while online and still in the session this dialog was
                    // built for.
                    code.isEnabled = recovery == null
                    search.isEnabled = repository.online && repository.session?.scope == scope
                    // If the challenge expired during the step, pay is forced off, even after a
                    // verify just succeeded.
                    if (challenge != null && !challenge!!.live()) {
                        pay.isEnabled = false
                        status.setText(R.string.member_pay_expired)
                    }
                    // After a failed or unfinished verify, the button is offered again. Once pay
                    // is enabled, it stays off.
                    if (challenge != null && !pay.isEnabled) verify?.isEnabled = true
                }
            }
        }
    }

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private fun text(value: String, size: Float = 15f) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(Color.rgb(25, 66, 52))
        setPadding(0, 8.dp, 0, 8.dp)
    }

    private fun button(resource: Int, action: () -> Unit) =
        Button(activity).apply {
            setText(resource)
            minHeight = 48.dp
            isAllCaps = false
            setOnClickListener { action() }
        }

    /**
     * Truncates toward zero. For example, 18 at density 2.625 gives 47.25, which becomes 47
     * pixels.
     */
    private val Int.dp: Int
        get() = (this * activity.resources.displayMetrics.density).toInt()
}
