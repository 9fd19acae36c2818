/*
 * Builds a packing screen entirely in code and redraws it from shared preferences whenever the
 * stored ready-to-ship order JSON changes. onCreate assembles a toolbar above a scrolling vertical
 * list. onResume registers the preference listener and renders, and onPause unregisters it, so
 * redraws happen only while the screen is in front. render reads the order list and the set of
 * packed ids, then shows a subscription prompt, one of two empty states, or action buttons
 * followed by courier-grouped order cards. Ticking a box or pressing the bulk button goes through
 * setPacked, which rewrites the packed set, may cancel a reminder, updates the widget and
 * re-renders.
 */
package com.telsarex.meeshowatch

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.color.MaterialColors
import java.time.LocalDate

/**
 * The Packing list — one place showing every Ready-to-Ship order waiting to be
 * packed, grouped by courier, with a tick-off checkbox, the AWB, the dispatch
 * date (flagged red if overdue) and a one-tap bulk "mark all packed".
 */
class PackingActivity : AppCompatActivity() {

    private lateinit var list: LinearLayout
    private lateinit var bar: MaterialToolbar

    /**
     * Fires on every preference write, but only the order JSON key triggers a redraw, and
     * runOnUiThread makes sure the views are touched on the main thread whichever thread made the
     * change.
     */
    private val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == Prefs.RTS_ORDERS) runOnUiThread { render() }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val barBg = ContextCompat.getColor(this, R.color.bar_bg)

        bar = MaterialToolbar(ContextThemeWrapper(this, R.style.ThemeOverlay_MeeshoWatch_Bar)).apply {
            title = "Packing"
            setBackgroundColor(barBg)
            setTitleTextColor(Color.WHITE)
            setSubtitleTextColor(0xF2FFFFFF.toInt())
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            navigationContentDescription = "Back"
            setNavigationOnClickListener { finish() }
            // Refresh only asks CheckWorker to run a check now; any resulting change to the stored
            // orders reaches this screen later through the listener, not from this click.
            menu.add("Refresh").setOnMenuItemClickListener {
                CheckWorker.now(this@PackingActivity)
                Toast.makeText(this@PackingActivity, "Checking Meesho…", Toast.LENGTH_SHORT).show()
                true
            }
        }

        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(24))
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(barBg)
            addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Zero height with weight 1 makes the scroll view fill whatever space the toolbar
            // leaves.
            addView(ScrollView(this@PackingActivity).apply {
                setBackgroundColor(MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurface))
                addView(list)
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        // Padding the root by the system bar insets keeps the toolbar clear of the status bar and
        // the list clear of the navigation bar; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom)
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is active only while resumed, so render also runs here to pick up changes
        // made while the screen was paused.
        Prefs.sp(this).registerOnSharedPreferenceChangeListener(listener)
        render()
    }

    override fun onPause() {
        super.onPause()
        Prefs.sp(this).unregisterOnSharedPreferenceChangeListener(listener)
    }

    private fun render() {
        val sp = Prefs.sp(this)
        // Counting against the decoded orders means stale ids left in packed never inflate the
        // numbers. For example, 5 orders with 3 of their ids in packed give "2 to pack · 3
        // packed", however many other ids the set holds.
        val orders = Orders.fromJson(sp.getString(Prefs.RTS_ORDERS, null))
        // The returned set is only read here; setPacked copies it before editing, because a set
        // returned by getStringSet must not be changed in place.
        val packed = sp.getStringSet(Prefs.PACKED, emptySet())!!
        val todo = orders.count { it.id !in packed }
        // labelPending is nullable, so only an explicit true counts.
        val pendingLabels = orders.count { it.labelPending == true }

        // The subtitle carries the headline numbers, pending labels included.
        bar.subtitle = when {
            orders.isEmpty() -> "No Ready to Ship orders"
            else -> buildString {
                append("$todo to pack")
                append(" · ${orders.size - todo} packed")
                if (pendingLabels > 0) append(" · $pendingLabels labels pending")
            }
        }

        // Every render clears and rebuilds all rows, so no view keeps state between renders;
        // checkbox states are re-created from the packed set each time.
        list.removeAllViews()

        // Without a subscription, show the paywall instead of the list.
        if (!Licence.isPro(this)) {
            list.addView(text(
                "📦 The Packing list is part of the subscription.\n\n" +
                "Your free trial has ended. Subscribe for ₹29/month to get " +
                "packing, label and hand-over reminders back.",
                15f, muted = true).apply {
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(48), dp(8), dp(16))
            })
            list.addView(MaterialButton(this).apply {
                text = "Subscribe"
                setOnClickListener { Licence.showPaywall(this@PackingActivity) }
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            return
        }

        // Meesho reports a count but no order details arrived.
        val rtsCount = sp.getInt(Prefs.RTS, 0)
        if (orders.isEmpty() && rtsCount > 0) {
            list.addView(text(
                "Meesho shows $rtsCount Ready to Ship order(s), but their " +
                "details didn't come through.\n\nTap ⋮ → Refresh. If it still " +
                "shows this, open the app's ☰ → About & updates → Debug info → " +
                "Copy and send it to support.",
                15f, muted = true).apply {
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(48), dp(8), 0)
            })
            return
        }
        if (orders.isEmpty()) {
            list.addView(text(
                "Nothing to pack.\n\nOrders appear here after you accept them " +
                "in Meesho (Ready to Ship). Tick each one when it's packed — " +
                "unticked orders get a reminder every hour.",
                15f, muted = true).apply {
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(48), dp(8), 0)
            })
            return
        }

        // Pending labels are downloaded on Meesho's own Orders page; this
        // button jumps there and shows how many are waiting.
        if (pendingLabels > 0) {
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked above an existing
            // MainActivity, this one included, so the url opens there rather than in a new copy on
            // top.
            list.addView(MaterialButton(this).apply {
                text = "Download $pendingLabels pending label" +
                    (if (pendingLabels > 1) "s" else "") + " in Meesho"
                setOnClickListener {
                    startActivity(Intent(this@PackingActivity, MainActivity::class.java)
                        .putExtra(MainActivity.EXTRA_URL, Web.orders(this@PackingActivity))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                }
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        if (todo > 0) {
            list.addView(MaterialButton(
                this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle
            ).apply {
                text = "Mark all $todo packed"
                setOnClickListener { setPacked(orders.map { it.id }, true) }
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        // Group by courier, like sorting the shelf by where each parcel leaves from.
        orders.groupBy { it.courier.ifEmpty { "Courier not shown" } }
            .forEach { (courier, group) ->
                list.addView(text(
                    "🚚 $courier · ${group.size}", 16f, bold = true).apply {
                    setPadding(dp(4), dp(18), 0, dp(6))
                })
                // Sorting uses the raw dispatch string, so the order within a courier is
                // lexicographic on that text.
                group.sortedBy { it.dispatch }.forEach { o ->
                    list.addView(MaterialCardView(this).apply {
                        radius = dp(14).toFloat()
                        cardElevation = 0f
                        strokeWidth = dp(1)
                        strokeColor =
                            MaterialColors.getColor(this, com.google.android.material.R.attr.colorOutlineVariant)
                    }.apply {
                        // The padding goes on the row inside the card, so the whole card surface
                        // stays tappable through the row's click handler.
                        addView(row(o, o.id in packed).apply {
                            setPadding(dp(8), dp(8), dp(12), dp(8))
                        })
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = dp(8) })
                }
            }
    }

    /** One order line: tick box + product, dispatch date, AWB, order id. */
    private fun row(o: Order, isPacked: Boolean) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(6), 0, dp(6))

        // The checkbox must stay child 0, because the row click handler at the end finds it by
        // index.
        addView(MaterialCheckBox(context).apply {
            // The checked state is set before the listener is attached, so building the row does
            // not write to preferences or trigger another render.
            isChecked = isPacked
            contentDescription = "Packed: ${o.name}"
            // toggle() from a row tap also fires this listener, so box taps and row taps share one
            // path, and each one re-renders the whole list.
            setOnCheckedChangeListener { _, checked -> setPacked(listOf(o.id), checked) }
        })

        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(
                o.name + if (o.qty > 1) "  ×${o.qty}" else "",
                15f, bold = !isPacked).apply {
                if (isPacked) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            })
            // Overdue dispatch is the one thing worth colour on this page.
            val due = Orders.shortDate(o.dispatch)
            // Only the first ten characters are parsed, as an ISO date. Anything unparsable, an
            // empty string included, counts as not overdue. A due date earlier than today's local
            // date is flagged; today itself is not.
            val overdue = try {
                LocalDate.parse(o.dispatch.take(10)).isBefore(LocalDate.now())
            } catch (e: Exception) { false }
            if (overdue) addView(text(
                "⚠️ Overdue — was due $due", 13f, bold = true).apply {
                setTextColor(Color.parseColor("#D32F2F"))
            })
            // listOfNotNull drops absent parts, so the separators fall only between parts that are
            // present, and the order id always shows. The late marker is appended after the join.
            addView(text(listOfNotNull(
                if (o.labelPending == true) "🏷️ Label pending" else null,
                if (o.pickedUp) "✅ Picked up" else null,
                if (due.isNotEmpty() && !overdue) "Dispatch by $due" else null,
                if (o.awb.isNotEmpty()) "AWB ${o.awb}" else null,
                "#${o.id}"
            ).joinToString(" · ") + if (o.slaBreach) "  ⚠️ late" else "", 12f, muted = true))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // Tapping the row toggles it too, not just the little box.
        setOnClickListener { (getChildAt(0) as MaterialCheckBox).toggle() }
    }

    private fun setPacked(ids: List<String>, on: Boolean) {
        val sp = Prefs.sp(this)
        // Copied into a new mutable set before editing, then written back asynchronously with
        // apply.
        val packed = sp.getStringSet(Prefs.PACKED, emptySet())!!.toMutableSet()
        // Unticking removes only the given ids and leaves every other packed id untouched.
        if (on) packed.addAll(ids) else packed.removeAll(ids.toSet())
        sp.edit().putStringSet(Prefs.PACKED, packed).apply()
        // Everything ticked → drop the packing reminder.
        val orders = Orders.fromJson(sp.getString(Prefs.RTS_ORDERS, null))
        if (orders.all { it.id in packed }) Alerts.cancel(this, Alerts.PACK)
        Widget.update(this)  // refresh the widget
        // The listener ignores the packed key, so this is what redraws the list. The render is
        // posted rather than run inline because this is often called from inside a checkbox
        // listener, and rebuilding removes that checkbox while its callback is still running.
        list.post { render() }
    }

    private fun text(t: String, size: Float, bold: Boolean = false,
                     muted: Boolean = false) = TextView(this).apply {
        text = t
        textSize = size
        if (bold) setTypeface(typeface, Typeface.BOLD)
        // Colours are resolved from the theme through list, so list must be initialised before any
        // call; muted selects the secondary on-surface colour.
        val color = if (muted) com.google.android.material.R.attr.colorOnSurfaceVariant
                    else com.google.android.material.R.attr.colorOnSurface
        setTextColor(MaterialColors.getColor(list, color))
    }
}
