package com.telsarex.meeshowatch

import android.app.Application
import android.content.Context
import androidx.work.Configuration

/** Creates the notification channels and schedules the periodic check on every launch. */
class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        Alerts.channels(this)
        // Runs on every process start; the KEEP policy in schedule makes repeating this harmless.
        CheckWorker.schedule(this)
    }

    // WorkManager initialises on demand from here, as nothing else starts it before onCreate.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
