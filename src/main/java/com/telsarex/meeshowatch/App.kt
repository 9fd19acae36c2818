package com.telsarex.meeshowatch

import android.app.Application
import android.content.Context

/** Creates the notification channels and schedules the periodic check on every launch. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Alerts.channels(this)
        // Runs on every process start; the KEEP policy in schedule makes repeating this harmless.
        CheckWorker.schedule(this)
    }
}
