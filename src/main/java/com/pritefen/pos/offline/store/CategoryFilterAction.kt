package com.pritefen.pos.offline.store

import android.widget.GridView
import kotlin.jvm.internal.Ref

/**
 * Each Ref.ObjectRef is a shared mutable cell, so the target sees values written after
 * construction and its writes are visible to other holders.
 */
internal class CategoryFilterAction : () -> Any? {
    @JvmField val `f$0`: NativePosActivity
    @JvmField val `f$1`: NativeDish
    @JvmField val `f$2`: Ref.ObjectRef<*>
    @JvmField val `f$3`: Ref.ObjectRef<*>
    @JvmField val `f$4`: NativeBootstrap
    @JvmField val `f$5`: MenuPanelAdapter
    @JvmField val `f$6`: GridView
    @JvmField val `f$7`: Ref.ObjectRef<*>

    constructor(
            activity: NativePosActivity, dish: NativeDish,
            objectRef: Ref.ObjectRef<*>, objectRef2: Ref.ObjectRef<*>, nativeBootstrap: NativeBootstrap,
            menuPanelAdapter: MenuPanelAdapter, grid: GridView, objectRef3: Ref.ObjectRef<*>) {
        this.`f$0` = activity
        this.`f$1` = dish
        this.`f$2` = objectRef
        this.`f$3` = objectRef2
        this.`f$4` = nativeBootstrap
        this.`f$5` = menuPanelAdapter
        this.`f$6` = grid
        this.`f$7` = objectRef3
    }

    /**
     * Argument order must match the field order; the three ObjectRef cells have the same type, so
     * a swap still compiles.
     */
    override fun invoke(): Any? {
        return NativePosActivity.`$r8$lambda$74qrceurRbBLILKjsWM_uCDUkOc`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`)
    }
}
