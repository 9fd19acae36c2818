/*
 * Draws the home-screen widget from the values each check stores. It runs both when the system
 * asks for an update and when Alerts.handle calls update after a check. A single RemoteViews is
 * built and applied to every placed widget id. With a subscription it shows the pending, ready and
 * to-pack counts, and its pack box opens the packing list; without one, every tap opens the
 * paywall.
 */
package com.telsarex.meeshowatch

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.widget.RemoteViews

/** Home-screen widget: the counts of the last check and what is left to pack. */
class Widget : AppWidgetProvider() {
    /**
     * The ids passed in are ignored, because update looks up all placed widgets itself.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = update(ctx)

    companion object {
        /** Redraws every placed widget from the prefs the check writes. */
        fun update(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, Widget::class.java))
            // With no widget placed, nothing is built.
            if (ids.isEmpty()) return
            val sp = Prefs.sp(ctx)
            val pro = Licence.isPro(ctx)
            // The two activity intents use request codes 0 and 1, which keeps them as separate
            // PendingIntents.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            // Without a subscription every tap leads to the paywall.
            val main = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAYWALL, !pro), flags)
            val v = RemoteViews(ctx.packageName, R.layout.widget)
            v.setOnClickPendingIntent(R.id.w_root, main)
            if (pro) {
                val packed = sp.getStringSet(Prefs.PACKED, emptySet())!!
                // Uses the same rule as the packing reminder: ready-to-ship orders from the last
                // check that are not in PACKED.
                val todo = Orders.fromJson(sp.getString(Prefs.RTS_ORDERS, null)).count { it.id !in packed }
                v.setTextViewText(R.id.w_pending, "${sp.getInt(Prefs.PENDING, 0)} Pending")
                v.setTextViewText(R.id.w_ready, "${sp.getInt(Prefs.RTS, 0)} Ready")
                v.setTextViewText(R.id.w_pack, "$todo to pack")
                v.setOnClickPendingIntent(R.id.w_pack_box,
                    PendingIntent.getActivity(ctx, 1, Intent(ctx, PackingActivity::class.java), flags))
            } else {
                v.setTextViewText(R.id.w_pending, "⭐ Subscribe")
                v.setTextViewText(R.id.w_ready, "")
                v.setTextViewText(R.id.w_pack, "")
                v.setOnClickPendingIntent(R.id.w_pack_box, main)
            }
            val last = sp.getLong(Prefs.LAST_CHECK, 0)
            // The logged-out state takes precedence over the check time.
            v.setTextViewText(R.id.w_time, when {
                sp.getBoolean(Prefs.LOGGED_OUT, false) -> "Logged out"
                last == 0L -> "Not checked yet"
                else -> "Checked " + DateFormat.getTimeFormat(ctx).format(last)
            })
            mgr.updateAppWidget(ids, v)
        }
    }
}
