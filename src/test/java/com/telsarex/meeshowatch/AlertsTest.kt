/*
 * Drives Alerts.handle and Alerts.gst under Robolectric at fixed times on December days, then
 * reads back the posted notifications and the stored prefs. The helpers build an Ok outcome from
 * order lists and turn a day and time into epoch milliseconds in the default zone. Two more
 * helpers report whether a notification is insistent and which intent it opens. Each test follows
 * one group of alerts through several calls, checking what appears, what stays quiet and what a
 * setting or action changes.
 */
package com.telsarex.meeshowatch

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)
    private fun posted(id: Int): Notification? = shadowOf(nm).getNotification(id)
    private fun ids() = nm.activeNotifications.map { it.id }.toSet()
    private fun at(day: Int, h: Int, m: Int = 0) =
        LocalDateTime.of(2026, 12, day, h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun ok(pending: List<Order>, rts: List<Order> = emptyList()) =
        Outcome.Ok(Bucket(pending.size, pending), Bucket(rts.size, rts))
    /**
     * post sets the insistent flag only when the alert may ring, so false here means a silent or
     * ordinary alert.
     */
    private fun Notification.rings() = flags and Notification.FLAG_INSISTENT != 0
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent

    /**
     * P1 and P2 are first posted as ringing at 10:00; thirty minutes later nothing is fresh, so
     * nothing is posted. Snoozing from the action then makes P4 silent a minute before the snooze
     * ends and P5 ringing just after it.
     */
    @Test fun newOrdersRingOnceAndSnoozeSilencesThemForAnHour() {
        // Turns quiet hours off, so ringing depends on the snooze alone.
        sp.edit().putBoolean("quiet_night", false).apply()
        Alerts.handle(ctx, ok(listOf(order("P1"), order("P2"))), at(10, 10))
        val n = posted(1)!!
        assertTrue(n.rings())
        assertEquals("Item P1\nItem P2", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(Web.orders(ctx), n.opens().getStringExtra(MainActivity.EXTRA_URL))
        nm.cancelAll()
        Alerts.handle(ctx, ok(listOf(order("P1"), order("P2"))), at(10, 10, 30))
        assertNull(posted(1))
        // The pending count is 2, and new_today stays 2 because the second check found nothing
        // fresh on the same day.
        assertEquals(listOf(2, 2), listOf(sp.getInt("pending", 0), sp.getInt("new_today", 0)))

        Alerts.handle(ctx, ok(listOf(order("P3"))), at(10, 11))
        posted(1)!!.actions[0].actionIntent.send(); idle()
        assertNull(posted(1))
        val until = sp.getLong("snooze_until", 0)
        Alerts.handle(ctx, ok(listOf(order("P4"))), until - 60_000)
        assertFalse(posted(1)!!.rings())
        Alerts.handle(ctx, ok(listOf(order("P5"))), until + 1)
        assertTrue(posted(1)!!.rings())
    }

    /**
     * Failed, logged-out and Ok outcomes all update the status keys even after the licence has
     * lapsed; the logged-out alert is posted once, and an Ok check brings only the subscribe
     * reminder.
     */
    @Test fun statusKeysAndTheLoggedOutAlertForEveryone() {
        sp.edit().putLong("lic_checked", 1).apply()   // licence lapsed
        Alerts.handle(ctx, Outcome.Failed("timed out"), at(10, 11))
        assertEquals("timed out", sp.getString("last_error", null))
        Alerts.handle(ctx, Outcome.LoggedOut, at(10, 12))
        Alerts.handle(ctx, Outcome.LoggedOut, at(10, 13))
        assertTrue(sp.getBoolean("logged_out", false))
        assertEquals(at(10, 12), sp.getLong("login_notified_at", 0))
        // The second logged-out check at 13:00 posted no new alert, so only id 2 is showing.
        assertEquals(setOf(2), ids())
        Alerts.handle(ctx, ok(listOf(order("P1")), listOf(order("R1", label = true))), at(10, 14))
        assertEquals(listOf("R1"), Orders.fromJson(sp.getString("rts_orders", null)).map { it.id })
        assertFalse(sp.getBoolean("logged_out", true) || sp.contains("last_error"))
        // Lapsed: the paid alerts give way to one subscribe reminder a day, which opens the paywall.
        assertEquals(setOf(2, 8), ids())
        assertTrue(posted(8)!!.opens().getBooleanExtra(MainActivity.EXTRA_PAYWALL, false))
        nm.cancelAll()
        Alerts.handle(ctx, ok(listOf(order("P2"))), at(10, 20))
        // Six hours later the subscribe reminder is still within its 24-hour gap, so nothing is
        // posted.
        assertEquals(emptySet<Int>(), ids())
    }

    /**
     * Ready-to-ship orders due on the same day bring the pack, noon and label reminders; once both
     * are marked packed, those reminders stop, and at 15:05 one hand-over alert appears per
     * courier until the hand-over hour is set negative.
     */
    @Test fun packingLabelNoonAndHandOverRemindersUntilPacked() {
        val due = "2026-12-10T12:00:00+05:30"
        val rts = listOf(order("R1", "Valmo", label = true, dispatch = due), order("R2", "Delhivery", dispatch = due))
        Alerts.handle(ctx, ok(emptyList(), rts), at(10, 10, 40))
        assertTrue(ids().containsAll(setOf(7, 3, 4)))
        assertEquals(PackingActivity::class.java.name, posted(7)!!.opens().component!!.className)
        assertEquals(Web.orders(ctx), posted(4)!!.opens().getStringExtra(MainActivity.EXTRA_URL))
        Robolectric.buildActivity(PackingActivity::class.java).setup().get().tap("Mark all 2 packed")
        assertNull(posted(7))
        nm.cancelAll()
        Alerts.handle(ctx, ok(emptyList(), rts), at(10, 10, 44))   // all packed; same slot, same hour
        assertEquals(emptySet<Int>(), ids())

        Alerts.handle(ctx, ok(emptyList(), rts), at(10, 15, 5))
        // Removes the label and summary alerts that can be due again by 15:05, leaving only the
        // hand-over alerts.
        val handover = ids() - setOf(4, 5)
        assertEquals(2, handover.size)   // one per courier
        nm.cancelAll()
        sp.edit().putInt("handover_hour", -1).apply()
        Alerts.handle(ctx, ok(emptyList(), rts), at(10, 16, 5))
        assertEquals(emptySet<Int>(), ids().intersect(handover))
    }

    /**
     * At 23:30 a new order is posted silently and no summary appears; the next morning the order
     * rings and the summary shows the counts. With remind_hours at 0, 21:05 brings only the night
     * summary.
     */
    @Test fun menuSettingsChangeWhatIsPosted() {
        Alerts.handle(ctx, ok(listOf(order("P1"))), at(10, 23, 30))
        assertFalse(posted(1)!!.rings())   // silent at night
        assertNull(posted(5))
        Alerts.handle(ctx, ok(listOf(order("P2"))), at(11, 9))
        assertTrue(posted(1)!!.rings())
        assertEquals("Pending 1 · Ready to Ship 0", posted(5)!!.extras.getString(Notification.EXTRA_TITLE))
        nm.cancelAll()
        sp.edit().putInt("remind_hours", 0).apply()
        Alerts.handle(ctx, ok(listOf(order("P2"))), at(11, 21, 5))
        assertNull(posted(5))
        // By 21:05 on day 11, P2 counted once as new, and no order had left ready-to-ship.
        assertTrue(posted(6)!!.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("1 new orders, 0 left"))
    }

    /**
     * A due GST task is posted once per date, is posted again the next day, disappears when Done
     * is tapped, stays away afterwards, and nothing is posted while gst_on is false.
     */
    @Test fun gstTasksArePostedOnceADayUntilDone() {
        val key = "2026-12-r1"
        Alerts.gst(ctx, at(9, 9))
        val id = Alerts.gstNotificationIdFor(key)
        assertTrue(posted(id)!!.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("🧾 File GSTR-1 for Nov"))
        nm.cancelAll()
        Alerts.gst(ctx, at(9, 12))
        assertNull(posted(id))
        Alerts.gst(ctx, at(10, 9))
        posted(id)!!.actions[0].actionIntent.send(); idle()
        assertNull(posted(id))
        Alerts.gst(ctx, at(11, 9))
        assertNull(posted(id))
        sp.edit().putBoolean("gst_on", false).apply()
        Alerts.gst(ctx, at(18, 9))
        assertEquals(emptySet<Int>(), ids())
    }
}
