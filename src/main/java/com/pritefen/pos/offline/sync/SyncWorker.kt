/*
 * Runs background sync through WorkManager. doWork pulls only when the ledger binding's state is
 * "ACTIVE", then calls pushOnce up to eight times until one returns true, and maps each exception
 * type to success, retry or failure. schedule registers a 15-minute periodic request that is kept
 * if it already exists, then calls enqueue for an immediate one-time run under a different unique
 * name. Both requests need a connected network and back off exponentially from 30 seconds.
 */
package com.pritefen.pos.offline.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pritefen.pos.offline.OfflineApplication
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class SyncWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // The cast sits outside the try, so an application of another type throws instead of
        // becoming a Result.
        val connection = (applicationContext as OfflineApplication).connection
        return try {
            val binding = connection.database.ledger().binding()
            if (binding?.state == "ACTIVE") {
                connection.pull()
            }
            // If all eight pushes return false, the work returns retry, and the exponential
            // backoff set on the request applies.
            repeat(8) {
                if (connection.pushOnce()) return Result.success()
            }
            Result.retry()
        } catch (error: CancellationException) { throw error } catch (error: ConnectionFailure) {
            if (error.retryable) Result.retry() else Result.failure()
        } catch (_: IOException) { Result.retry() } catch (_: IllegalStateException) { Result.failure() } catch (_: IllegalArgumentException) { Result.failure() }
    }
    companion object {
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
            // APPEND_OR_REPLACE chains this run after unfinished work of the same name, and
            // replaces that chain if it already failed or was cancelled.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "pritefen-paired-push",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    request,
                )
        }

        fun schedule(context: Context) {
            val periodic = PeriodicWorkRequest.Builder(
                SyncWorker::class.java,
                15,
                TimeUnit.MINUTES,
            )
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(
                        NetworkType.CONNECTED,
                    ).build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.SECONDS,
                )
                .build()
            // With KEEP, calling schedule again leaves an existing periodic request and its timing
            // untouched.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "pritefen-paired-recovery",
                ExistingPeriodicWorkPolicy.KEEP,
                periodic,
            )
            enqueue(context)
        }
    }
}
