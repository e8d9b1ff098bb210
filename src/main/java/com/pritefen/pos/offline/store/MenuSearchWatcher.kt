/*
 * Keeps the menu grid filtered while the search field is typed in. Each text change stores the new
 * text in the shared query reference, turning null into an empty string. It then passes the
 * visible list, catalog, adapter, grid, selected category and query to menuPanelFilter. The other
 * two watcher callbacks do nothing.
 */
package com.pritefen.pos.offline.store

import android.text.Editable
import android.text.TextWatcher
import android.widget.GridView

import kotlin.jvm.internal.Ref

internal class MenuSearchWatcher(
    private val query: Ref.ObjectRef<String>,
    private val visible: Ref.ObjectRef<List<NativeDish>>,
    private val catalog: NativeBootstrap,
    private val adapter: MenuPanelAdapter,
    private val grid: GridView,
    private val selectedCategory: Ref.ObjectRef<Long?>,
) : TextWatcher {
    override fun beforeTextChanged(
        text: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        text: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {
        query.element = text?.toString().orEmpty()
        menuPanelFilter(visible, catalog, adapter, grid, selectedCategory, query)
    }

    override fun afterTextChanged(text: Editable?) = Unit
}
