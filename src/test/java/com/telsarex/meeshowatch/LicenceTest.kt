/*
 * Exercises Licence in three parts: the pure allowed rule, the label for each cached licence
 * state, and the paywall dialog's buy and close paths. The cache helper writes the lic_* prefs
 * directly to put Licence into a given state, and the tests then read back labels, dialogs,
 * started activities and toasts.
 */
package com.telsarex.meeshowatch

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val now = 1_800_000_000_000L
    /**
     * now is in milliseconds and day is in seconds, because expiry values are passed in seconds,
     * such as now / 1000.
     */
    private val day = 86_400L

    private fun cache(until: Long, status: String = "trial") =
        sp.edit().putLong("lic_checked", 1).putLong("lic_until", until).putString("lic_status", status).apply()

    /**
     * Four cases: the first call passes; an expiry one day ahead passes; an expiry equal to now
     * fails; and the last call, with a fourth value later than now, fails despite nine days left.
     */
    @Test fun allowedUntilExpiryUnlessTheClockWasSetBack() {
        assertTrue(Licence.allowed(now, 0, false))
        assertTrue(Licence.allowed(now, now / 1000 + day, true, now / 1000))
        assertFalse(Licence.allowed(now, now / 1000, true))
        assertFalse(Licence.allowed(now, now / 1000 + 9 * day, true, now / 1000 + day + 1))
    }

    @Test fun labelForEachState() {
        assertEquals("⭐ Free trial", Licence.label(ctx))
        Licence.refresh(ctx.also { sp.edit().putString("sup_id", "77").apply() })   // server unreachable: cache kept
        assertTrue(Licence.isPro(ctx))
        // An expiry 3 days minus a minute away is still labelled as 3 days left.
        cache(System.currentTimeMillis() / 1000 + 3 * day - 60)
        assertEquals("⭐ Free trial: 3 days left", Licence.label(ctx))
        cache(1)
        assertEquals("⭐ Subscribe — ₹29/month", Licence.label(ctx))
        cache(System.currentTimeMillis() / 1000 + 30 * day, "active")
        assertEquals("⭐ Subscribed", Licence.label(ctx))
        // An active status with an expiry of 5 000 000 000 s is labelled as a free account rather
        // than subscribed.
        cache(5_000_000_000L, "active")
        assertEquals("⭐ Free account", Licence.label(ctx))
    }

    @Test fun paywallBuysThroughThePayPageAndClosesWhenPaid() {
        sp.edit().putString("sup_id", "77").apply()
        val a = launch()
        menu(a, "⭐")
        assertTrue(dialog().isShowing)
        // The yearly button opens the pay page with sid and plan in the query, then dismisses the
        // dialog.
        dialog().window!!.decorView.withText("Get 1 year — ₹299")!!.performClick()
        val pay = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertEquals("https://licence-server.example/api/pay.php?sid=77&plan=y", pay.dataString)
        assertFalse(dialog().isShowing)

        Licence.showPaywall(a)
        cache(System.currentTimeMillis() / 1000 + 30 * day, "active")
        // Once the cache shows an active subscription, closeIfPaid closes the reopened paywall and
        // shows a thank-you toast.
        Licence.closeIfPaid(a)
        assertFalse(dialog().isShowing)
        assertEquals("Subscription active — thank you!", ShadowToast.getTextOfLatestToast())
    }
}
