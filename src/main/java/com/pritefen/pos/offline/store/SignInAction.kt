package com.pritefen.pos.offline.store

import android.widget.EditText

/**
 * Forwards the four EditText fields and the activity, in field order, to the target; reordering
 * constructor arguments changes which EditText it receives.
 */
public class SignInAction : () -> Any? {
    @JvmField val `f$0`: EditText
    @JvmField val `f$1`: EditText
    @JvmField val `f$2`: EditText
    @JvmField val `f$3`: EditText
    @JvmField val `f$4`: NativePosActivity

    constructor(
            editText: EditText, editText2: EditText, editText3: EditText, editText4: EditText, nativePosActivity: NativePosActivity) {
        this.`f$0` = editText
        this.`f$1` = editText2
        this.`f$2` = editText3
        this.`f$3` = editText4
        this.`f$4` = nativePosActivity
    }

    override fun invoke(): Any? {
        return NativePosActivity.`$r8$lambda$88KyzPd_f2iYJB0X8C1bKXXxcIk`(
                this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`)
    }
}
