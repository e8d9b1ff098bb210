/*
 * Serves DishCell views for a list, reading the current dish list through a shared Ref on every
 * call, so assigning a new list to the Ref changes what the adapter reports. Item ids come from
 * the dish ids.
 */
package com.pritefen.pos.offline.store

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import kotlin.jvm.internal.Ref

internal class MenuPanelAdapter(
    private val visible: Ref.ObjectRef<List<NativeDish>>,
    private val activity: NativePosActivity,
    private val desktop: Boolean,
) : BaseAdapter() {
    override fun getCount(): Int = visible.element.size

    override fun getItem(position: Int): NativeDish = visible.element[position]

    override fun getItemId(position: Int): Long = visible.element[position].id

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A reused cell is rebound in full, which also restarts its image load.
        val cell = convertView as? DishCell ?: DishCell(activity, desktop)
        cell.bind(getItem(position))
        return cell
    }
}
