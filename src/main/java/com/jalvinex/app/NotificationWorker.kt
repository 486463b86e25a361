/*
 * Runs NotificationSync from WorkManager and turns its false result into a retry. schedule
 * registers a 15-minute periodic job plus a one-off run, both needing a connected network.
 * cancelPeriodic stops only the periodic job, and enqueueOnce can trigger an extra sync on demand.
 */
package com.jalvinex.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (NotificationSync.dispatch(applicationContext)) Result.success() else Result.retry()

    companion object {
        // Unique work names, so repeated enqueues replace or keep existing work instead of
        // stacking duplicates.
        private const val PERIODIC = "eb-notif-periodic"
        private const val ONCE = "eb-notif-once"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val periodic = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodic)
            enqueueOnce(context)
        }

        fun cancelPeriodic(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        }

        fun enqueueOnce(context: Context) {
            val once = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // REPLACE cancels a pending one-off run and queues this one, so at most one is
            // pending.
            WorkManager.getInstance(context).enqueueUniqueWork(ONCE, ExistingWorkPolicy.REPLACE, once)
        }
    }
}
