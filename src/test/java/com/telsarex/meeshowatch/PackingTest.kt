/*
 * Robolectric tests for PackingActivity and the home-screen Widget. Both read the ready-to-ship
 * orders that are stored as JSON in rts_orders, the counts in rts, and the set of packed ids in
 * "packed". Ticking an order in the activity writes that set, which the subtitle, the buttons and
 * the widget then reflect after idle(). Setting lic_checked switches both screens to the
 * subscription gate.
 */
package com.telsarex.meeshowatch

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PackingTest {
    /**
     * R1 is the only order with a pending label, and R3 has no courier, so it lands in the
     * courier-not-shown group.
     */
    private val rts = listOf(order("R1", "Valmo", label = true), order("R2", "Valmo"), order("R3"))
    private fun packed() = sp.getStringSet("packed", emptySet())
    private fun open() = Robolectric.buildActivity(PackingActivity::class.java).setup().get()
    /**
     * Checkboxes are found by content description. single() fails if no box, or more than one,
     * matches.
     */
    private fun View.box(name: String) = ArrayList<View>().also {
        findViewsWithText(it, "Packed: $name", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

    @Test fun packingListGroupsByCourierAndTicksOrdersOff() {
        sp.edit().putString("rts_orders", Orders.toJson(rts)).putInt("rts", 3).apply()
        val a = open(); val bar = toolbar(a); val screen = a.window.decorView
        // The counts are computed as 3 stored orders, none packed, and one label pending (R1).
        assertEquals("3 to pack · 0 packed · 1 labels pending", bar.subtitle)
        assertNotNull(screen.withText("🚚 Valmo · 2"))
        assertNotNull(screen.withText("🚚 Courier not shown · 1"))
        screen.box("Item R1").performClick(); idle()
        assertEquals(setOf("R1"), packed())
        assertEquals("2 to pack · 1 packed · 1 labels pending", bar.subtitle)
        // Unticking R1 removes it again. A tap on R2's whole row, two levels above its name,
        // toggles it just like the box.
        screen.box("Item R1").performClick(); idle()
        (screen.withText("Item R2")!!.parent.parent as View).performClick(); idle()
        assertEquals(setOf("R2"), packed())
        // The button counts only the orders not yet packed: 2 of the 3.
        a.tap("Mark all 2 packed")
        assertEquals(setOf("R1", "R2", "R3"), packed())

        // The label button returns to MainActivity on the orders page, with CLEAR_TOP set so an
        // existing instance is reused.
        a.tap("Download 1 pending label in Meesho")
        val main = shadowOf(a).nextStartedActivity
        assertEquals(Web.orders(ctx), main.getStringExtra(MainActivity.EXTRA_URL))
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // The first toolbar action queues the one-off check_now work.
        bar.menu.performIdentifierAction(bar.menu.getItem(0).itemId, 0)
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("check_now").get().size)
    }

    @Test fun emptyStatesAndTheSubscriptionGate() {
        sp.edit().putInt("rts", 2).apply()
        val a = open()
        // Without a stored order list, the screen shows only the count from rts.
        assertNotNull(a.window.decorView.withText("Meesho shows 2 Ready to Ship order(s)"))
        sp.edit().putInt("rts", 0).putString("rts_orders", "[]").apply(); idle()
        assertNotNull(a.window.decorView.withText("Nothing to pack."))
        assertEquals("No Ready to Ship orders", toolbar(a).subtitle)

        // lic_checked is written to the prefs before open() builds a new activity. The list stays
        // hidden behind the subscription gate even though orders are stored.
        sp.edit().putLong("lic_checked", 1).putString("rts_orders", Orders.toJson(rts)).apply()
        val gated = open()
        assertNotNull(gated.window.decorView.withText("📦 The Packing list is part of the subscription."))
        gated.tap("Subscribe")
        assertEquals("Log in first", dialogTitle())
    }

    @Test fun widgetShowsTheCountsAndWhatIsLeftToPack() {
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(Widget::class.java, R.layout.widget)
        sp.edit().putStringSet("packed", setOf("R1")).apply()
        // The stored packed set already holds R1. So Alerts.handle, which writes the counts and
        // refreshes the widget, leaves 2 of the 3 ready orders to pack.
        Alerts.handle(ctx, Outcome.Ok(Bucket(2, listOf(order("P1"), order("P2"))), Bucket(3, rts)))
        fun text(v: Int) = widgets.getViewFor(id).findViewById<TextView>(v).text.toString()
        assertEquals(listOf("2 Pending", "3 Ready", "2 to pack"), listOf(text(R.id.w_pending), text(R.id.w_ready), text(R.id.w_pack)))
        assertTrue(text(R.id.w_time).startsWith("Checked "))
        // Marking all packed in the activity also refreshes the widget.
        open().tap("Mark all 2 packed")
        assertEquals("0 to pack", text(R.id.w_pack))
        widgets.getViewFor(id).findViewById<View>(R.id.w_pack_box).performClick()
        assertEquals(PackingActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)

        sp.edit().putLong("lic_checked", 1).apply()
        // Here the widget is refreshed by calling update directly. With lic_checked set, its
        // pending field becomes the subscribe prompt, and a tap on the whole widget sends the
        // paywall extra.
        Widget.update(ctx)
        assertEquals("⭐ Subscribe", text(R.id.w_pending))
        widgets.getViewFor(id).performClick()
        assertTrue(shadowOf(ctx).nextStartedActivity.getBooleanExtra(MainActivity.EXTRA_PAYWALL, false))
    }
}
