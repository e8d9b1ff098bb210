/*
 * Lets concurrent callers with the same key share one in-flight load, run as an async coroutine in
 * the given scope and kept in a map under its own lock until it completes.
 */
package com.pritefen.pos.offline.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class NativeDishImageTasks<T>(
    private val scope: CoroutineScope,
) {
    private val active = LinkedHashMap<String, Deferred<T>>()

    // Shares one running load per key between concurrent callers.
    suspend fun run(key: String, loader: suspend () -> T): T {
        val owner = synchronized(active) {
            // A finished task whose removal hook has not yet run is replaced, not reused.
            val current = active[key]?.takeUnless { it.isCompleted }
            current ?: scope.async(start = CoroutineStart.LAZY) { loader() }.also { task ->
                active[key] = task
                task.invokeOnCompletion {
                    synchronized(active) {
                        // The identity check keeps a newer task under the same key.
                        if (active[key] === task) active.remove(key)
                    }
                }
                task.start()
            }
        }
        return owner.await()
    }
}
