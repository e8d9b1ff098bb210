/*
 * Holds four sign-in input fields and the activity, so that sign-in can be submitted later as a
 * no-argument callback that returns submitSignIn's result.
 */
package com.pritefen.pos.offline.store

import android.widget.EditText

public class SignInAction : () -> Any? {
    @JvmField val address: EditText
    @JvmField val store: EditText
    @JvmField val employee: EditText
    @JvmField val password: EditText
    @JvmField val activity: NativePosActivity

    constructor(
            address: EditText, store: EditText, employee: EditText, password: EditText, activity: NativePosActivity) {
        this.address = address
        this.store = store
        this.employee = employee
        this.password = password
        this.activity = activity
    }

    override fun invoke(): Any? {
        // The EditText views are passed rather than their text, so the values are read when invoke
        // runs, not when this action was built.
        return NativePosActivity.submitSignIn(
                this.address, this.store, this.employee, this.password, this.activity)
    }
}
