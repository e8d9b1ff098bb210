/*
 * Captures the menu panel's state so that a category selection can run later as a no-argument
 * callback. Invoking it passes every captured value to NativePosActivity.selectCategory and
 * returns that call's result. The Ref.ObjectRef fields are shared mutable holders, so any value
 * written into them is visible to every other holder of the same refs.
 */
package com.pritefen.pos.offline.store

import android.widget.GridView
import kotlin.jvm.internal.Ref

internal class CategoryFilterAction : () -> Any? {
    @JvmField val activity: NativePosActivity
    @JvmField val dish: NativeDish
    /**
     * This holder's type lets it hold null, and any change made through it reaches the caller.
     */
    @JvmField val category: Ref.ObjectRef<Long?>
    @JvmField val visible: Ref.ObjectRef<List<NativeDish>>
    @JvmField val catalog: NativeBootstrap
    @JvmField val adapter: MenuPanelAdapter
    @JvmField val grid: GridView
    @JvmField val query: Ref.ObjectRef<String>

    constructor(
            activity: NativePosActivity, dish: NativeDish,
            category: Ref.ObjectRef<Long?>, visible: Ref.ObjectRef<List<NativeDish>>, catalog: NativeBootstrap,
            adapter: MenuPanelAdapter, grid: GridView, query: Ref.ObjectRef<String>) {
        this.activity = activity
        this.dish = dish
        this.category = category
        this.visible = visible
        this.catalog = catalog
        this.adapter = adapter
        this.grid = grid
        this.query = query
    }

    /**
     * Argument order must match the field order.
     */
    override fun invoke(): Any? {
        return NativePosActivity.selectCategory(this.activity, this.dish, this.category, this.visible, this.catalog, this.adapter, this.grid, this.query)
    }
}
