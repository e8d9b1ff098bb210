package com.pritefen.pos.offline.store

import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.loadDishImage(
    cache: NativeDishImageCache,
    request: NativeDishImageRequest,
    cell: DishCell,
    generation: Long,
    repository: NativePosRepository,
    scope: NativeScope,
    url: String,
) {
    // Access is checked by the cache and again after loading, because it may change while the load
    // is suspended.
    val bitmap =
        cache.load(
            request,
            { repository.imageAllowed(scope, url) },
        ) { repository.image(scope, url) }
    // Only show the image if the cell was not rebound meanwhile and the image is still allowed.
    if (isActive && cell.imageGeneration == generation &&
        bitmap != null &&
        repository.imageAllowed(scope, url)
    ) {
        cell.picture.setImageBitmap(bitmap)
        cell.picture.visibility = View.VISIBLE
        // The marker is hidden only once a loaded image is actually shown.
        cell.marker.visibility = View.GONE
    }
}
