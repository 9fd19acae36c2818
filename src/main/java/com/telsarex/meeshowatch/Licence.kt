/*
 * Caches the subscription state fetched from a server in shared preferences and derives from it
 * whether Pro is allowed, a short label and a paywall dialog. refresh and refreshIfOld write
 * until, status, server time, prices and a check timestamp; isPro, label and showPaywall only read
 * those cached values. Tapping a plan dismisses the paywall and opens the payment page in a
 * browser. closeIfPaid later dismisses a paywall still kept open once a refresh has stored an
 * active status.
 */
package com.telsarex.meeshowatch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Subscription licence.
 *
 * Server:  licence.php?sid=..&ident=..  -> {until, status, now, price_month, price_year}
 * Payment: opens pay.php?sid=..&plan=m|y in a browser.
 */
object Licence {
    private const val API = "https://licence-server.example/api"

    /**
     * Whole days left, rounded up: until 1.5 days ahead gives (129,600,000 + 86,399,999) /
     * 86,400,000 = 2, and any time already past yields 0.
     */
    fun daysLeft(nowMs: Long, untilSec: Long): Long =
        ((untilSec * 1000 - nowMs + 86_399_999) / 86_400_000).coerceAtLeast(0)

    // until = subscription end (unix sec) from the server.
    fun isPro(ctx: Context): Boolean {
        val p = Prefs.sp(ctx)
        return allowed(
            System.currentTimeMillis(),
            p.getLong(UNTIL, 0),
            p.getLong(CHECKED, 0) > 0,
            p.getLong(SERVER_NOW, 0)
        )
    }

    /**
     * Reads "trial" until a refresh has stored a status.
     */
    fun status(ctx: Context) = Prefs.sp(ctx).getString(STATUS, "trial")!!
    fun label(ctx: Context): String {
        val p = Prefs.sp(ctx)
        val d = p.getLong(UNTIL, 0)
        // Checked before the plain active case, since a free account also has status active; it is
        // marked by an until value above 4,000,000,000.
        if (status(ctx) == "active" && d > 4_000_000_000L) {
            return "⭐ Free account"
        }
        if (status(ctx) == "active") return "⭐ Subscribed"
        // Days left are shown only after at least one server check. Never checked shows plain Free
        // trial, and a checked but disallowed state falls through to the monthly price, 29 by
        // default.
        if (p.getLong(CHECKED, 0) > 0 && isPro(ctx)) {
            return "⭐ Free trial: " + daysLeft(System.currentTimeMillis(), d) + " days left"
        }
        if (p.getLong(CHECKED, 0) == 0L) return "⭐ Free trial"
        return "⭐ Subscribe — ₹${p.getInt(PRICE_M, 29)}/month"
    }

    // Ask the server for the sub state. Best-effort, never throws.
    fun refresh(ctx: Context) {
        val p = Prefs.sp(ctx)
        // Without a linked seller id there is nothing to ask, so the cache is left as it is.
        val sid = p.getString("sup_id", null) ?: return
        val ident = p.getString("sup_ident", "") ?: ""
        try {
            val url = URL("$API/licence.php?sid=${Uri.encode(sid)}&ident=${Uri.encode(ident)}")
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = 10000; c.readTimeout = 10000; c.useCaches = false
            // Any non-200 answer leaves the cached values untouched. This is blocking network I/O,
            // so callers belong off the main thread.
            if (c.responseCode != 200) return
            val r = c.inputStream.bufferedReader().use(BufferedReader::readText)
            val j = JSONObject(r)
            // getLong and getString throw when until or status is missing, so a partial reply
            // stores nothing; now and both prices are optional with defaults.
            p.edit().putLong(UNTIL, j.getLong("until")).putString(STATUS, j.getString("status"))
                .putLong(SERVER_NOW, j.optLong("now"))
                .putInt(PRICE_M, j.optInt("price_month", 29)).putInt(PRICE_Y, j.optInt("price_year", 299))
                .putLong(CHECKED, System.currentTimeMillis()).apply()
        } catch (e: Exception) { /* offline: keep cached value */ }
    }

    // Refresh only if last check is older than maxAgeMs.
    fun refreshIfOld(ctx: Context, maxAgeMs: Long) {
        // CHECKED holds a wall-clock millisecond time, so its values 0 (never checked) and 1 (set
        // by pay) look very old and trigger a refresh.
        if (System.currentTimeMillis() - Prefs.sp(ctx).getLong(CHECKED, 0) > maxAgeMs) refresh(ctx)
    }

    // Auto-close the paywall once payment is confirmed.
    fun closeIfPaid(a: Activity) {
        // Acts only on the dialog kept in open, so it does nothing when no paywall is showing.
        if (status(a) == "active" && open?.isShowing == true) {
            open?.dismiss(); open = null
            Toast.makeText(a, "Subscription active — thank you!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The paywall currently shown, kept so closeIfPaid and the plan buttons can dismiss it; both
     * set it back to null.
     */
    private var open: AlertDialog? = null

    fun showPaywall(a: Activity) {
        val p = Prefs.sp(a)
        // need the seller identity
        val sid = p.getString("sup_id", null)
        if (sid == null) {
            AlertDialog.Builder(a).setTitle("Log in first")
                .setMessage("Log in to Meesho in the app and open the Orders tab once, so your seller account is linked to the subscription.")
                .setPositiveButton("OK", null).show()
            return
        }
        val pm = p.getInt(PRICE_M, 29)
        val py = p.getInt(PRICE_Y, 299)
        val d = p.getLong(UNTIL, 0)
        val isFreeAcc = status(a) == "active" && d > 4_000_000_000L
        val paid = status(a) == "active"
        // dp turns density-independent units into pixels: at density 2.0, dp(24) is 48.
        val f = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * f).toInt()
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(20), dp(24), dp(8)) }
        fun tv(s: String, sz: Float, bold: Boolean = false, color: Int = 0, topDp: Int = 0) =
            TextView(a).apply {
                text = s; textSize = sz
                if (bold) setTypeface(typeface, Typeface.BOLD)
                if (color != 0) setTextColor(color)
                setPadding(0, dp(topDp), 0, 0)
            }

        // Same precedence as label: free account first, then paid with its end date, then trial
        // days left, else ended.
        val status = if (isFreeAcc) "Free account — everything unlocked, thank you!" else if (paid) {
            "Subscribed until " + SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(d * 1000))
        } else if (isPro(a)) {
            "Free trial: " + daysLeft(System.currentTimeMillis(), d) + " days left"
        } else "Free trial ended"
        box.addView(tv("Seller Panel Pro", 22f, true))
        box.addView(tv(status, 15f, true, 0xFF9F2089.toInt(), 4))

        val featText = "✔ New-order alerts that keep ringing\n" +
            "✔ 12 pm packing reminders\n" +
            "✔ Packing list by courier, label and hand-over alerts\n" +
            "✔ Home-screen widget and 9 pm summary\n" +
            "✔ GST return reminders\n\nThe Meesho panel itself is always free."
        box.addView(tv(featText, 14.5f, topDp = 14))

        val now = System.currentTimeMillis()
        // new time starts after the current end date while still subscribed
        fun end(days: Int): String {
            // While paid, new time counts from the later of the current end and now. With 10 days
            // left, the year button shows an end 376 days ahead.
            val base = if (paid) maxOf(d * 1000, now) else now
            return SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                .format(Date(base + days * 86_400_000L))
        }
        fun actionButton(big: Boolean, plan: String, title: String, subtitle: String) =
            TextView(a).apply {
                text = "$title\n$subtitle"; textSize = 16f; gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(if (big) Color.WHITE else 0xFF9F2089.toInt())
                val round = GradientDrawable().apply {
                    cornerRadius = dp(14).toFloat()
                    if (big) { setColor(0xFF9F2089.toInt()) }
                    else setStroke(dp(2), 0xFF9F2089.toInt())
                }
                background = round
                setPadding(dp(12), dp(12), dp(12), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    -1, -2
                ).apply { topMargin = dp(12) }
                // Closes the paywall before leaving for the browser, so closeIfPaid finds nothing
                // open afterwards.
                setOnClickListener { open?.dismiss(); open = null; pay(a, sid, plan) }
            }
        // no buying for free accounts or when more than 400 days are already paid
        val hideActions = isFreeAcc || (paid && d * 1000 > now + 400L * 86_400_000L)
        if (!hideActions) {
            // "Add" only while paid time still lies in the future, otherwise "Get".
            val verb = if (paid && d * 1000 > now) "Add" else "Get"
            box.addView(actionButton(true, "y", "$verb 1 year — ₹$py",
                "Valid till ${end(366)} · save ₹${pm * 12 - py}"))
            box.addView(actionButton(false, "m", "$verb 1 month — ₹$pm",
                "Valid till ${end(31)}"))
            box.addView(tv("Paying again adds time after your current end date, nothing is lost. " +
                "UPI, card or net banking via Razorpay; unlocks within a minute; no auto-renewal.",
                12.5f, topDp = 12))
        }

        open = AlertDialog.Builder(a).setView(box)
            .setPositiveButton(if (isFreeAcc) "OK" else "Not now", null).show()
    }

    private fun pay(a: Activity, sid: String, plan: String) {
        // Setting CHECKED to 1 marks the licence as checked, and because 1 is far in the past, the
        // next refreshIfOld call fetches the new state.
        Prefs.sp(a).edit().putLong(CHECKED, 1).apply()
        try {
            // A failure to launch a browser is swallowed, leaving the dialog closed and nothing
            // else changed.
            a.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("$API/pay.php?sid=${Uri.encode(sid)}&plan=$plan")))
        } catch (e: Exception) { }
    }

    private const val UNTIL = "lic_until"
    private const val STATUS = "lic_status"
    private const val PRICE_M = "lic_price_m"
    private const val PRICE_Y = "lic_price_y"
    private const val CHECKED = "lic_checked"
    private const val SERVER_NOW = "lic_server_now"

    // Decide if the app is usable. serverNowSec catches a device clock set back by more than a day.
    // Pure function = unit-testable.
    fun allowed(nowMs: Long, untilSec: Long, checkedEver: Boolean, serverNowSec: Long = 0): Boolean {
        if (!checkedEver) return true      // never reached the server -> don't lock a first-run offline user mid-trial
        // until is in seconds, hence the × 1000 against nowMs in milliseconds.
        if (nowMs >= untilSec * 1000) return false     // past until = expired
        if (nowMs <= (serverNowSec - 86400) * 1000) return false // clock set back 24h
        return true
    }
}
