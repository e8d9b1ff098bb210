/*
 * Adds one dish line to the activity's draft, which must be non-null, and persists the resulting
 * draft.
 */
package com.pritefen.pos.offline.store

internal class AddDishLineTask(
    private val activity: NativePosActivity,
    private val line: Map<String, Any?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.persistDraft(activity.draft!!.add(line))
    }
}
