/*
 * Runs one background check: it refreshes an old licence, fetches the order state through a hidden
 * WebView, hands the outcome to the alerts, then sends the GST reminder. Checks run on a
 * fifteen-minute unique periodic schedule or on demand, and both need a connected network.
 */
package com.telsarex.meeshowatch

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class CheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Refresh the licence if it's older than 12h.
        Licence.refreshIfOld(applicationContext, 43_200_000L)
        // Fetcher turns errors and its 90-second timeout into an Outcome, so the alerts also see
        // failures and logouts.
        Alerts.handle(applicationContext, Fetcher.check(applicationContext))
        // GST reminder.
        Alerts.gst(applicationContext)
        return Result.success()
    }

    companion object {
        /**
         * With KEEP, calling schedule again on each launch leaves the existing periodic job in
         * place.
         */
        private const val NAME = "check"
        private val net = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** 15 minutes is WorkManager's minimum interval. */
        fun schedule(ctx: Context) =
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<CheckWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(net).build()
            )

        /**
         * The separate unique name keeps the periodic job in place, and REPLACE swaps any pending
         * manual run for a new one.
         */
        fun now(ctx: Context) =
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "check_now", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<CheckWorker>().setConstraints(net).build()
            )
    }
}
