package com.pritefen.pos.offline.store

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/** Dish pictures kept on disk; a picture missing there is loaded once, however many cells ask for it. */
class NativeDishImageCache(root: File) {
    private val store = NativeDishImageStore(root)
    private val tasks = NativeDishImageTasks<Bitmap?>(CoroutineScope(SupervisorJob() + Dispatchers.IO))

    internal suspend fun get(request: NativeDishImageRequest): ByteArray? = withContext(Dispatchers.IO) { store.read(request) }

    // Any failure, or a URL that is no longer allowed, gives null and leaves the cell's marker in place.
    internal suspend fun load(request: NativeDishImageRequest, allowed: () -> Boolean, loader: suspend () -> ByteArray): Bitmap? =
        tasks.run(request.key) {
            runCatching {
                if (!allowed()) return@runCatching null
                val bytes = store.read(request) ?: loader().also { store.write(request, it) }
                China188DishImageValidator.decodeJpeg(bytes, 448, 256)
            }.getOrNull()
        }
}
