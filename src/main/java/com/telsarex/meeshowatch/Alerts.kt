/*
 * Turns the outcome of each order check into saved status values and notifications, and separately
 * posts due GST tasks. handle writes the status keys and redraws the widget for every outcome,
 * then may post the logged-out alert; only an Ok outcome goes further, and without a subscription
 * that means at most a daily subscribe reminder instead of the paid alerts. Repeat alerts are
 * throttled by two helpers that keep their state in the shared preferences: every passes when a
 * stored timestamp is old enough, once passes when a stored mark changes. Every notification goes
 * through post, which also uses the notification id as the PendingIntent request code, so a repost
 * replaces both.
 */
package com.telsarex.meeshowatch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * What a check tells the seller: the status keys the screens read, and the notifications.
 * Everything but the status keys and the logged-out alert is part of the subscription.
 */
object Alerts {
    /**
     * Channel ids; channels() creates them, and post names one of them for each notification.
     */
    private const val ORDERS = "orders"
    private const val REMINDERS = "reminders"
    /**
     * Milliseconds: HOUR is 3 600 000 and DAY is 86 400 000, the gaps handed to every.
     */
    private const val HOUR = 3_600_000L
    private const val DAY = 24 * HOUR

    // Fixed ids; hand-over alerts take 100 + a courier hash, GST ones 10 000 + a key hash.
    const val NEW_ORDERS = 1
    private const val LOGGED_OUT = 2
    private const val NOON = 3
    private const val LABELS = 4
    private const val SUMMARY = 5
    private const val NIGHT_SUMMARY = 6
    /**
     * NEW_ORDERS and PACK are public, so code outside this object can pass them to cancel.
     */
    const val PACK = 7
    private const val SUBSCRIBE = 8

    /**
     * Creating a channel whose id already exists keeps the user's settings for it, so this can be
     * called repeatedly; new orders use high importance and reminders use default.
     */
    fun channels(ctx: Context) {
        nm(ctx).createNotificationChannel(NotificationChannel(ORDERS, "New orders", NotificationManager.IMPORTANCE_HIGH))
        nm(ctx).createNotificationChannel(NotificationChannel(REMINDERS, "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun cancel(ctx: Context, id: Int) = nm(ctx).cancel(id)

    /**
     * Keeps the low 20 bits of the hash, so ids fall between 10 000 and 1 058 575 and stay clear
     * of the fixed ids and the hand-over range of 100 to 8 291.
     */
    fun gstNotificationIdFor(key: String) = 10_000 + (key.hashCode() and 0xFFFFF)

    /**
     * Every day, snooze and throttle rule below is measured against now, so a caller passing a
     * fixed time gets repeatable results.
     */
    fun handle(ctx: Context, outcome: Outcome, now: Long = System.currentTimeMillis()) {
        val sp = Prefs.sp(ctx)
        // Reads the previous check's ready-to-ship list before this call overwrites it; the list
        // is needed to count orders that have left ready-to-ship.
        val before = Orders.fromJson(sp.getString(Prefs.RTS_ORDERS, null))
        // LAST_CHECK is written for every outcome, failures included, so the widget's time shows
        // the latest attempt.
        val e = sp.edit().putLong(Prefs.LAST_CHECK, now)
        when (outcome) {
            is Outcome.Ok -> e.putInt(Prefs.PENDING, outcome.pending.count).putInt(Prefs.RTS, outcome.rts.count)
                .putString(Prefs.RTS_ORDERS, Orders.toJson(outcome.rts.orders))
                .remove(Prefs.LAST_ERROR).putBoolean(Prefs.LOGGED_OUT, false)
            // A logged-out check keeps the counts and error left by the last good check.
            Outcome.LoggedOut -> e.putBoolean(Prefs.LOGGED_OUT, true)
            is Outcome.Failed -> e.putString(Prefs.LAST_ERROR, outcome.why)
        }
        e.apply()
        // Runs after apply, which updates the in-memory values at once, so the widget reads this
        // check's keys.
        Widget.update(ctx)

        val at = time(now)
        // Computed once, so every alert from this call is either audible or silent.
        val ring = ring(sp, at)
        // LOGIN_NOTIFIED_AT works as a once-only flag, and nothing in this method clears it, so a
        // second logged-out check posts nothing new.
        if (outcome == Outcome.LoggedOut && sp.getLong(Prefs.LOGIN_NOTIFIED_AT, 0) == 0L) {
            sp.edit().putLong(Prefs.LOGIN_NOTIFIED_AT, now).apply()
            post(ctx, LOGGED_OUT, REMINDERS, "Logged out of Meesho", "Tap to log in, so order checks can go on.", main(ctx), ring)
        }
        if (outcome !is Outcome.Ok) return

        val pending = outcome.pending.orders
        val rts = outcome.rts.orders
        // Compares against the pending ids stored by the last Ok check; that set is replaced with
        // the current ids just below.
        val fresh = Orders.newOnes(pending, sp.getStringSet(Prefs.SEEN_PENDING, emptySet())!!)
        val today = at.toLocalDate().toString()
        // DAY holds the local date of the last Ok check, and on a new date both daily counters
        // start again from 0.
        val sameDay = sp.getString(Prefs.DAY, null) == today
        // For example, yesterday's NEW_TODAY of 5 plus two fresh orders today gives 2, not 7;
        // LEFT_TODAY adds the previous ready-to-ship ids that are missing from this list.
        sp.edit().putStringSet(Prefs.SEEN_PENDING, pending.map { it.id }.toSet()).putString(Prefs.DAY, today)
            .putInt(Prefs.NEW_TODAY, (if (sameDay) sp.getInt(Prefs.NEW_TODAY, 0) else 0) + fresh.size)
            .putInt(Prefs.LEFT_TODAY, (if (sameDay) sp.getInt(Prefs.LEFT_TODAY, 0) else 0) +
                before.count { b -> rts.none { it.id == b.id } })
            .apply()

        // Without a subscription the keys and counters above are still kept, but only the
        // subscribe reminder is posted, at most once per 24 hours.
        if (!Licence.isPro(ctx)) {
            if (every(sp, Prefs.LAST_SUB_NAG, now, DAY)) post(ctx, SUBSCRIBE, REMINDERS, "Your free trial has ended",
                "Subscribe to get new-order alerts and packing reminders back.",
                main(ctx).putExtra(MainActivity.EXTRA_PAYWALL, true), ring)
            return
        }

        val ordersPage = main(ctx).putExtra(MainActivity.EXTRA_URL, Web.orders(ctx))
        // Snoozed orders are still posted, but silently, until SNOOZE_UNTIL has passed; the
        // action's broadcast is handled by HandledReceiver.
        if (fresh.isNotEmpty()) post(ctx, NEW_ORDERS, ORDERS,
            "${fresh.size} new order" + (if (fresh.size > 1) "s" else ""), fresh.joinToString("\n") { Orders.line(it) },
            ordersPage,
            ring && now >= sp.getLong(Prefs.SNOOZE_UNTIL, 0), insistent = true,
            action = "Snooze 1 h" to Intent(ctx, HandledReceiver::class.java))

        val packed = sp.getStringSet(Prefs.PACKED, emptySet())!!
        // PACKED holds the ids the seller has ticked off; only ready-to-ship orders missing from
        // it need packing.
        val toPack = rts.filter { it.id !in packed }
        val packing = Intent(ctx, PackingActivity::class.java)
        if (toPack.isNotEmpty() && every(sp, Prefs.LAST_PACK_NAG, now, HOUR)) post(ctx, PACK, REMINDERS,
            "${toPack.size} orders to pack", "Tick them off in the Packing list as you pack.", packing, ring)

        val dueToday = toPack.filter { Orders.dueBy(it, at.toLocalDate()) }
        // Minutes since midnight: 10:40 gives 640. A null slot means no noon reminder at this
        // time.
        val slot = Orders.noonSlot(at.hour * 60 + at.minute)
        // The mark combines date and slot, so each slot posts at most once per day.
        if (slot != null && dueToday.isNotEmpty() && once(sp, Prefs.LAST_NOON, "$today $slot")) post(ctx, NOON, REMINDERS,
            "Pack before 12 pm: ${dueToday.size} orders due today", dueToday.joinToString("\n") { Orders.line(it) }, packing, ring)

        // Only an explicit true counts, so a null labelPending is not treated as a label to
        // download.
        val labels = rts.count { it.labelPending == true }
        if (labels > 0 && every(sp, Prefs.LAST_LABEL_NAG, now, HOUR)) post(ctx, LABELS, REMINDERS,
            "$labels labels to download", "Download them on Meesho's Orders page before packing.", ordersPage, ring)

        // The default is 15; any negative value turns hand-over alerts off. Otherwise they fire
        // from that hour until just before 20:00, at most once per clock hour.
        val from = sp.getInt(Prefs.HANDOVER_HOUR, 15)
        val waiting = rts.filter { it.id in packed && !it.pickedUp }.groupBy { it.courier.ifEmpty { "the courier" } }
        if (from >= 0 && at.hour in from until 20 && waiting.isNotEmpty() && once(sp, Prefs.LAST_HANDOVER, "$today ${at.hour}")) {
            // Each courier gets its own id: 100 plus the low 13 bits of its name's hash.
            val ids = waiting.map { (courier, list) ->
                (100 + (courier.hashCode() and 0x1FFF)).also {
                    post(ctx, it, REMINDERS, "Hand over ${list.size} packed orders to $courier",
                        "They are packed but not picked up yet.", packing, ring)
                }
            }
            // Cancels last round's hand-over alerts whose courier has nothing waiting now, then
            // stores this round's ids for the next comparison.
            sp.getStringSet(Prefs.HANDOVER_IDS, emptySet())!!.map { it.toInt() }.filter { it !in ids }.forEach { cancel(ctx, it) }
            sp.edit().putStringSet(Prefs.HANDOVER_IDS, ids.map { "$it" }.toSet()).apply()
        }

        val counts = "Pending ${outcome.pending.count} · Ready to Ship ${outcome.rts.count}"
        val hours = Prefs.remindHours(ctx)
        // A setting of 0 turns the summary off; otherwise it fires between 9:00 and 20:59, for
        // example every 10 800 000 ms when set to 3 hours.
        if (hours > 0 && at.hour in 9 until 21 && every(sp, Prefs.LAST_REMIND, now, hours * HOUR))
            post(ctx, SUMMARY, REMINDERS, counts, "Open the panel to act on them.", main(ctx), ring)

        // The night summary fires once per date from 21:00 and reads the counters this same call
        // has just updated.
        if (at.hour >= 21 && once(sp, Prefs.LAST_SUMMARY, today)) post(ctx, NIGHT_SUMMARY, REMINDERS, "Today on Meesho",
            "${sp.getInt(Prefs.NEW_TODAY, 0)} new orders, ${sp.getInt(Prefs.LEFT_TODAY, 0)} left Ready to Ship. $counts",
            main(ctx), ring)
    }

    /** Due GST tasks, each posted once a day until marked done. */
    fun gst(ctx: Context, now: Long = System.currentTimeMillis()) {
        val sp = Prefs.sp(ctx)
        // GST reminders are on by default and also need a subscription.
        if (!sp.getBoolean(Prefs.GST_ON, true) || !Licence.isPro(ctx)) return
        val at = time(now)
        val today = at.toLocalDate()
        // Keeps only today's "date key" marks, so earlier days drop out of the stored set.
        val posted = sp.getStringSet(Prefs.GST_NOTIFIED, emptySet())!!.filter { it.startsWith("$today ") }.toMutableSet()
        for (t in Gst.due(today, sp.getStringSet(Prefs.GST_DONE, emptySet())!!)) {
            val key = Gst.key(today, t)
            // add returns false for a mark that is already present, so each task posts at most
            // once per date.
            if (!posted.add("$today $key")) continue
            post(ctx, gstNotificationIdFor(key), REMINDERS, t.title, t.text, main(ctx), ring(sp, at),
                action = "Done" to Intent(ctx, HandledReceiver::class.java).putExtra(HandledReceiver.GST_KEY, key))
        }
        // Written back even when empty, which clears the marks of earlier days.
        sp.edit().putStringSet(Prefs.GST_NOTIFIED, posted).apply()
    }

    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Converts to local time in the device's default zone, which every hour rule uses.
     */
    private fun time(now: Long) = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault())

    // Silent at night: 11 pm – 7 am nothing rings or sounds.
    private fun ring(sp: SharedPreferences, at: LocalDateTime) =
        !(sp.getBoolean(Prefs.QUIET_NIGHT, true) && (at.hour >= 23 || at.hour < 7))

    private fun main(ctx: Context) = Intent(ctx, MainActivity::class.java)

    /** True, and remembered, when at least [ms] have passed since the time stored under [key]. */
    private fun every(sp: SharedPreferences, key: String, now: Long, ms: Long) =
        (now - sp.getLong(key, 0) >= ms).also { if (it) sp.edit().putLong(key, now).apply() }

    /** True, and remembered, the first time [mark] is seen under [key]. */
    private fun once(sp: SharedPreferences, key: String, mark: String) =
        (sp.getString(key, null) != mark).also { if (it) sp.edit().putString(key, mark).apply() }

    /**
     * The notification id doubles as the request code of its PendingIntents.
     */
    private fun post(ctx: Context, id: Int, channel: String, title: String, text: String, open: Intent,
                     ring: Boolean, insistent: Boolean = false, action: Pair<String, Intent>? = null) {
        // Android 12 and later require a mutability flag; UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent that has the same request code.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val b = NotificationCompat.Builder(ctx, channel).setSmallIcon(R.drawable.ic_notify)
            .setColor(ContextCompat.getColor(ctx, R.color.brand))
            .setContentTitle(title).setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(PendingIntent.getActivity(ctx, id, open, flags)).setAutoCancel(true).setSilent(!ring)
        // The action is a broadcast, so it does not collide with the activity content intent, even
        // though both use the same request code.
        action?.let { (label, i) -> b.addAction(0, label, PendingIntent.getBroadcast(ctx, id, i, flags)) }
        val n = b.build()
        // Insistent: the sound repeats until the seller opens or snoozes the alert.
        if (insistent && ring) n.flags = n.flags or Notification.FLAG_INSISTENT
        // Posting with an id that is already showing replaces that notification.
        nm(ctx).notify(id, n)
    }
}
