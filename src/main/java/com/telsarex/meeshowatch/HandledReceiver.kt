/*
 * Handles a notification action. With a GST key it records that task as done and clears its
 * notification; without one it snoozes new-order alerts for an hour and clears them.
 */
package com.telsarex.meeshowatch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class HandledReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val key = intent.getStringExtra(GST_KEY)
        if (key != null) {
            val prefs = Prefs.sp(ctx)
            // Copied into a new mutable set because the set returned by SharedPreferences must not
            // be changed in place. At most 24 keys are stored back.
            val done = prefs.getStringSet(Prefs.GST_DONE, emptySet())!!.toMutableSet().apply { add(key) }
            prefs.edit().putStringSet(Prefs.GST_DONE, done.toList().takeLast(24).toSet()).apply()
            Alerts.cancel(ctx, Alerts.gstNotificationIdFor(key))
            return
        }
        Prefs.set(ctx, Prefs.SNOOZE_UNTIL, System.currentTimeMillis() + 60 * 60 * 1000)
        Alerts.cancel(ctx, Alerts.NEW_ORDERS)
    }

    companion object {
        const val GST_KEY = "gst_key"
    }
}
