/*
 * Runs the seller panel inside a WebView and adds native parts around it: a toolbar whose subtitle
 * shows stored check results, a popup menu of settings and actions, an offline placeholder, and
 * file upload and download handling. onCreate builds the view tree in code and wires the WebView
 * clients, then restores or loads a page. onResume and onPause register the preference listener
 * and ask for background checks, throttled by timestamps kept in Prefs. Page loads feed the URL
 * and supplier details back into Web and Prefs. An injected script reports matching API calls
 * through the MWFiles bridge, and the bridge's save method also receives download bytes read
 * inside the page.
 */
package com.telsarex.meeshowatch

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Base64
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Hosts the seller panel in a WebView with an offline placeholder, file upload/download,
 * and a toolbar menu (status / reminders / battery / about / update check).
 */
class MainActivity : AppCompatActivity() {

    /**
     * Intent extras read in both onCreate and onNewIntent: EXTRA_URL is a page to load, and
     * EXTRA_PAYWALL is a boolean that opens the licence paywall.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_PAYWALL = "paywall"
    }

    /**
     * Created in onCreate; reading any of these lateinit views before that throws.
     */
    private lateinit var web: WebView
    private lateinit var bar: MaterialToolbar
    private lateinit var progress: LinearProgressIndicator
    private lateinit var offline: LinearLayout
    /**
     * Licence menu item, kept so its title can be refreshed from onResume and each time the popup
     * opens; null until buildMenu runs.
     */
    private var subItem: MenuItem? = null
    /**
     * Pending WebView file-chooser callback. It is cleared after a result is delivered, and a
     * stale one is answered with null before being replaced, so each request is answered once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered when the activity is constructed, because result launchers must be registered
     * before the activity starts. parseResult turns a cancelled pick into null, which still
     * releases the page's chooser.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        fileCallback = null
    }

    /**
     * The battery prompt follows the notification prompt whatever the user answers, so the two
     * system dialogs come one after the other rather than together.
     */
    private val askNotify =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { askBattery() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bg = ContextCompat.getColor(this, R.color.bar_bg)

        // The theme overlay wrapper gives the toolbar the bar style even though it is created in
        // code rather than inflated.
        bar = MaterialToolbar(ContextThemeWrapper(this, R.style.ThemeOverlay_MeeshoWatch_Bar)).apply {
            title = "Meesho Seller Panel"
            setBackgroundColor(bg)
            setTitleTextColor(Color.WHITE)
            // ARGB white with alpha 0xF2, so the subtitle is drawn slightly translucent against
            // the bar colour.
            setSubtitleTextColor(0xF2FFFFFF.toInt())
        }
        progress = LinearProgressIndicator(this).apply {
            // Determinate with max 100 to match the 0–100 values onProgressChanged delivers.
            isIndeterminate = false; max = 100
        }
        web = WebView(this)
        // Starts GONE; showOffline swaps it with the WebView, so only one of the two weighted
        // children is visible.
        offline = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setBackgroundColor(MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurface))
            addView(TextView(context).apply {
                text = "Can't reach Meesho.\nCheck your internet and try again."
                gravity = Gravity.CENTER; textSize = 16f
                setPadding(dp(24), 0, dp(24), dp(16))
            })
            addView(MaterialButton(context).apply {
                // Hides the placeholder before reloading, so a repeat failure can show it again
                // through onReceivedError.
                text = "Retry"; setOnClickListener { showOffline(false); web.reload() }
            })
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bg)
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 gives the WebView and the placeholder all the space below the
            // bar and progress indicator; because one of them is GONE, the other takes the whole
            // area.
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(offline, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        // Padding the root by the system bar and keyboard insets keeps the toolbar below the
        // status bar and shrinks the WebView when the keyboard opens; the insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom); insets
        }

        buildMenu()
        // buildMenu and this listener need the toolbar to exist, so they run only after it is
        // created above.
        bar.setOnClickListener { web.loadUrl(Web.orders(this)) }   // tap the bar → orders

        // Clients and the bridge are installed before the first load, so the first page already
        // passes through shouldOverrideUrlLoading and gets the spy script.
        setupWeb()
        // On recreation the saved back/forward list is restored instead of loading again;
        // otherwise the intent's URL takes precedence over the home page.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl(intent.getStringExtra(EXTRA_URL) ?: Web.home(this))

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // At the root of the WebView history the task moves to the back instead of finishing,
            // so the activity and its loaded page survive.
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else moveTaskToBack(true) }
        })

        // The first launch goes to onboarding and skips the permission prompts. Later launches ask
        // for notifications on Android 13 and up and then for battery, or go straight to battery
        // on older versions.
        if (!Prefs.sp(this).getBoolean(Prefs.ONBOARDED, false)) {
            startActivity(Intent(this, OnboardingActivity::class.java))   // first launch: guided setup
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
            else askBattery()
        }
        // Passed false here; the About dialog's "Check for updates" entry passes true.
        Updater.check(this, false)
        if (intent.getBooleanExtra(EXTRA_PAYWALL, false)) Licence.showPaywall(this)
    }

    /** Re-opened with a new intent: show the paywall and/or load the given URL. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_PAYWALL, false)) Licence.showPaywall(this)
        // Loads into the existing WebView, so the new page joins its back history.
        intent.getStringExtra(EXTRA_URL)?.let { web.loadUrl(it) }
    }

    /**
     * Saves the WebView's back/forward list into the same bundle onCreate restores from.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while resumed, so background-check updates reach the bar
        // only while it is on screen; showStatus then catches up on anything that changed while
        // paused.
        Prefs.sp(this).registerOnSharedPreferenceChangeListener(prefsListener)
        showStatus()
        // Licence and widget work runs off the main thread; only closing the paywall and retitling
        // the menu item are posted back to the UI thread.
        thread {
            Licence.refreshIfOld(applicationContext, 60_000L)
            Widget.update(applicationContext)
            runOnUiThread { Licence.closeIfPaid(this); subItem?.title = Licence.label(this) }
        }
    }

    override fun onPause() {
        super.onPause()
        Prefs.sp(this).unregisterOnSharedPreferenceChangeListener(prefsListener)
        // Leaving the app: save the session cookie and ask for a check, at most once every 2 minutes.
        CookieManager.getInstance().flush()
        val sp = Prefs.sp(this)
        val now = System.currentTimeMillis()
        // Example: a check asked at time t and a pause at t + 90 s gives 90 000 ms, which is not
        // over 120 000, so no new check; a pause at t + 121 s asks for one. A logged-out seller
        // never triggers a check here.
        if (!sp.getBoolean(Prefs.LOGGED_OUT, false) && now - sp.getLong(Prefs.CHECK_ASKED_AT, 0L) > 2 * 60_000L) {
            // The timestamp is written before the request, so rapid pause/resume cycles stay
            // throttled even before the worker runs; onPageFinished reads the same key.
            sp.edit().putLong(Prefs.CHECK_ASKED_AT, now).apply()
            CheckWorker.now(this)
        }
    }

    /**
     * Kept as a field so the same instance is passed to register and unregister; SharedPreferences
     * holds listeners weakly, so this field also keeps it alive.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        runOnUiThread { showStatus() }   // any key change re-renders the bar
    }

    /**
     * The order of the when branches sets the priority: logged out, then never checked, then a
     * stored error, and only then the counts. Example: LAST_CHECK set, no error, PENDING 3 and RTS
     * 1 gives "Pending 3 · Ready 1 · checked …" followed by the relative time.
     */
    private fun showStatus() {
        val sp = Prefs.sp(this)
        val last = sp.getLong(Prefs.LAST_CHECK, 0L)
        // Minute resolution means the relative text never counts in seconds.
        val ago = if (last == 0L) "not checked yet" else
            "checked " + DateUtils.getRelativeTimeSpanString(last, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        bar.subtitle = when {
            sp.getBoolean(Prefs.LOGGED_OUT, false) -> "Logged out — log in below"
            last == 0L -> "Checking orders…"
            sp.getString(Prefs.LAST_ERROR, null) != null -> "Check failed: ${sp.getString(Prefs.LAST_ERROR, "")}"
            else -> "Pending ${sp.getInt(Prefs.PENDING, 0)} · Ready ${sp.getInt(Prefs.RTS, 0)} · $ago"
        }
    }

    private fun buildMenu() {
        // Gravity.END lines the popup up with the bar's end edge, next to the menu button.
        val pop = PopupMenu(this, bar, Gravity.END)
        // The toolbar gets one always-visible "Menu" button; the whole menu lives in a popup
        // anchored to the bar.
        bar.menu.add("Menu").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(R.drawable.ic_menu)
            .setOnMenuItemClickListener { pop.show(); true }

        val m = pop.menu
        // Starts with the current licence label; it is retitled later, because licence state can
        // change after the menu is built.
        subItem = m.add(Licence.label(this)).setOnMenuItemClickListener { Licence.showPaywall(this); true }
        m.add("📦 Packing list").setOnMenuItemClickListener {
            startActivity(Intent(this, PackingActivity::class.java)); true
        }
        m.add("Check orders now").setOnMenuItemClickListener {
            CheckWorker.now(this); toast("Checking in the background — you'll get a notification if anything is new"); true
        }
        m.add("Pending / Ready summary…").setOnMenuItemClickListener { pickReminder(); true }
        m.add("Courier hand-over time…").setOnMenuItemClickListener { pickHandover(); true }

        // The click listener flips isChecked itself and writes the new value. The default of true
        // means quiet hours are on until the seller turns them off.
        m.add("Silent at night (11 pm – 7 am)").apply {
            isCheckable = true
            isChecked = Prefs.sp(this@MainActivity).getBoolean(Prefs.QUIET_NIGHT, true)
            setOnMenuItemClickListener {
                isChecked = !isChecked
                Prefs.sp(this@MainActivity).edit().putBoolean(Prefs.QUIET_NIGHT, isChecked).apply(); true
            }
        }
        // Same toggle pattern as the night item, also on by default.
        m.add("GST return reminders").apply {
            isCheckable = true
            isChecked = Prefs.sp(this@MainActivity).getBoolean(Prefs.GST_ON, true)
            setOnMenuItemClickListener {
                isChecked = !isChecked
                Prefs.sp(this@MainActivity).edit().putBoolean(Prefs.GST_ON, isChecked).apply(); true
            }
        }
        // Checked state only reflects the battery exemption; tapping opens the settings screen.
        val batteryItem = m.add("Background checks").apply { isCheckable = true; setOnMenuItemClickListener { askBattery(true); true } }

        m.add("About & updates").setOnMenuItemClickListener { showAbout(); true }

        // Refresh the battery checkbox and the licence label each time the popup opens.
        bar.menu.getItem(0).setOnMenuItemClickListener {
            // getItem(0) is the "Menu" item added above, so this listener replaces the one set
            // there. The battery exemption can change in system settings while the app is open, so
            // it is read on every open instead of being stored.
            batteryItem.isChecked = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
            subItem?.title = Licence.label(this)
            pop.show()
            true
        }
    }

    /**
     * Only one of the placeholder and the WebView is visible; the hidden one is GONE, so the
     * visible one takes the weighted space.
     */
    private fun showOffline(on: Boolean) { offline.isVisible = on; web.isVisible = !on }

    private fun showAbout() {
        // Positions in this array are the indices matched by the when below, so the labels and
        // branches must be reordered together.
        val items = arrayOf("Setup guide", "User guide (website)", "Terms & privacy", "Send feedback", "Check for updates", "Debug info")
        AlertDialog.Builder(this)
            .setTitle("Meesho Seller Panel v${BuildConfig.VERSION_NAME}")
            .setItems(items) { _, i -> when (i) {
                0 -> startActivity(Intent(this, OnboardingActivity::class.java))
                1, 2, 3 -> try {
                    // Feedback carries the seller id, app version and device so the form can be prefilled.
                    val sid = Uri.encode(Prefs.sp(this).getString(Prefs.SUP_ID, "") ?: "")
                    val page = when (i) {
                        1 -> "guide.html"
                        2 -> "terms.html"
                        else -> "api/feedback.php?sid=$sid&v=${BuildConfig.VERSION_NAME}&d=${Uri.encode("${Build.MANUFACTURER} ${Build.MODEL}")}&a=${Build.VERSION.RELEASE}"
                    }
                    // Any exception while building or starting the browser intent ends in the same
                    // toast.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://seller-watch.example/meeshowatch/$page")))
                } catch (e: Exception) { toast("No browser found") }
                4 -> Updater.check(this, true)
                else -> showDebug()
            } }
            .setNegativeButton("Close", null)
            .show()
    }

    /** Last background-check debug text plus the panel's own order calls recorded by the page spy. */
    private fun showDebug() {
        val sp = Prefs.sp(this)
        // Null means nothing has been recorded yet, or the log was cleared with the Clear button.
        val spy = sp.getString(Prefs.DEBUG_SPY, null) ?: "none yet"
        val text = "Meesho Seller Panel v${BuildConfig.VERSION_NAME}\n" +
            "Seller: ${sp.getString(Prefs.SUP_IDENT, "not detected")} · id ${sp.getString(Prefs.SUP_ID, "not detected")} · ${sp.getString(Prefs.SUP_NAME, "")}\n\n" +
            "== Last background check ==\n" + (sp.getString(Prefs.DEBUG_CHECK, null) ?: "none yet") +
            "\n== Panel's own order calls (open Orders, tap Pending and Ready to Ship tabs first) ==\n" + spy
        // Selectable text lets the seller copy part of it; the Copy button copies the whole
        // string.
        val tv = TextView(this).apply { setTextIsSelectable(true); textSize = 12f; setPadding(dp(16), dp(8), dp(16), dp(8)); setText(text) }
        AlertDialog.Builder(this).setTitle("Debug info").setView(ScrollView(this).apply { addView(tv) })
            .setPositiveButton("Copy") { _, _ ->
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Meesho Watch debug", text))
                toast("Copied — send it to support")
            }
            .setNeutralButton("Clear") { _, _ -> sp.edit().remove(Prefs.DEBUG_SPY).apply() }
            .setNegativeButton("Close", null).show()
    }

    /** When to remind the seller to hand over packed orders — repeats hourly from this time till 8 pm. */
    private fun pickHandover() {
        // vals and labels are parallel arrays, and -1 stores "Off". Example: a stored 15 gives
        // index 3, "From 3 pm". A stored value not in the list gives -1, which coerceAtLeast turns
        // into 0, so "From 12 pm" is preselected instead of nothing.
        val vals = intArrayOf(12, 13, 14, 15, 16, 17, 18, -1)
        val labels = arrayOf("From 12 pm", "From 1 pm", "From 2 pm", "From 3 pm", "From 4 pm", "From 5 pm", "From 6 pm", "Off")
        val cur = vals.indexOf(Prefs.sp(this).getInt(Prefs.HANDOVER_HOUR, 15)).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("Remind to hand over packed orders (repeats hourly till 8 pm, one alert per courier)")
            .setSingleChoiceItems(labels, cur) { d, i -> Prefs.sp(this).edit().putInt(Prefs.HANDOVER_HOUR, vals[i]).apply(); d.dismiss() }
            .show()
    }

    private fun pickReminder() {
        // Here 0 stores "Off", unlike -1 in pickHandover; an unknown stored value also falls back
        // to the first entry, "Every hour".
        val vals = intArrayOf(1, 2, 3, 4, 0)
        val labels = arrayOf("Every hour", "Every 2 hours", "Every 3 hours", "Every 4 hours", "Off")
        val cur = vals.indexOf(Prefs.remindHours(this)).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("Pending / Ready to Ship summary, 9 am – 9 pm")
            .setSingleChoiceItems(labels, cur) { d, i -> Prefs.sp(this).edit().putInt(Prefs.REMIND_HOURS, vals[i]).apply(); d.dismiss() }
            .show()
    }

    /** Ask to be exempt from battery optimisations. Asked once automatically;
     *  the "Background checks" menu item forces it any time. */
    private fun askBattery(force: Boolean = false) {
        val sp = Prefs.sp(this)
        val pm = getSystemService(PowerManager::class.java)
        // Already exempt: nothing to ask, and only a forced request from the menu says so.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            if (force) toast("Already allowed")
            return
        }
        // Automatic calls ask at most once. The flag is set before launching, so a declined or
        // dismissed request is not repeated on later launches.
        if (!force && sp.getBoolean(Prefs.ASKED_BATTERY, false)) return
        sp.edit().putBoolean(Prefs.ASKED_BATTERY, true).apply()
        try {
            @Suppress("BatteryLife")
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        } catch (e: ActivityNotFoundException) {
            // If no activity handles the direct request screen, the app's system details page
            // opens instead.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    // ---- WebView ----

    private fun setupWeb() {
        // Web.setup receives the view before the clients below are assigned.
        Web.setup(web,this)
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // Example: a main-frame link to another host, or a mailto: link, goes to an
                // outside app. A subframe request to another https host stays in the WebView,
                // because only main-frame requests are compared with Web.PANEL.
                val u = r.url
                // Only the panel's own pages stay here, where the MWFiles bridge answers them;
                // other sites and plain http open outside the app.
                if (u.scheme != "http" && u.scheme != "https" || r.isForMainFrame && "${u.scheme}://${u.host}" != Web.PANEL) {
                    // Exceptions are swallowed and true is returned, so the WebView never loads
                    // the URL itself, even when no app can handle it.
                    try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                    return true
                }
                // false lets the WebView load the request normally.
                return false
            }
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // Only main-frame failures switch to the placeholder; a failed image or script
                // leaves the page on screen.
                if (r.isForMainFrame) showOffline(true)
            }
            // Fires on any URL change, pushState included, so the URL is learned without
            // waiting for a full page load.
            override fun doUpdateVisitedHistory(v: WebView, url: String, isReload: Boolean) =
                Web.learnFromUrl(this@MainActivity, url)
            override fun onPageFinished(v: WebView, url: String) {
                // Persist the session cookie to storage now (WebView flushes lazily).
                CookieManager.getInstance().flush()
                // Also learned here, on top of doUpdateVisitedHistory, so each finished load
                // reports its final URL.
                Web.learnFromUrl(this@MainActivity, url)
                // Spy (once per page): record the panel's own data-bearing /api/ calls with the
                // SHAPE of their responses (field names and types, never values) via MWFiles.spy.
                v.evaluateJavascript("""
                    (() => { if (window.__mwSpy) return; window.__mwSpy = 1;
                      // Field names only (no values), so we can see what data a page has without copying buyer details
                      const shape = (o, d) => {
                        if (Array.isArray(o)) return o.length ? '[' + shape(o[0], d) + '] x' + o.length : '[]';
                        if (o && typeof o === 'object') return d > 2 ? '{…}' : '{' + Object.keys(o).slice(0, 40).map(k => k + (o[k] && typeof o[k] === 'object' ? ':' + shape(o[k], d + 1) : '')).join(',') + '}';
                        return typeof o;
                      };
                      const want = (u) => /\/api\//.test(u) && /order|fulfil|count|payment|settle|return|rto|claim|report|analytic|insight|inventory|catalog|penalt|rating|dashboard|summary/i.test(u);
                      const rec = (m, u, b, c, txt) => { try { u = String(u); if (!want(u)) return;
                        let sh = ''; try { sh = shape(JSON.parse(txt), 0); } catch (e) {}
                        MWFiles.spy(String(m), u, (b ? String(b).slice(0, 800) : '') + (sh ? '\n⇒ ' + sh.slice(0, 1500) : ''), c); } catch (e) {} };
                      const of = window.fetch;
                      window.fetch = function (i, o) {
                        const u = (i && i.url) || i, m = (o && o.method) || 'GET', b = o && o.body;
                        return of.apply(this, arguments).then(r => {
                          if (want(String(u))) r.clone().text().then(t => rec(m, u, b, r.status, t)).catch(() => {});
                          return r;
                        });
                      };
                      const oo = XMLHttpRequest.prototype.open, os = XMLHttpRequest.prototype.send;
                      XMLHttpRequest.prototype.open = function (m, u) { this.__m = m; this.__u = u; return oo.apply(this, arguments); };
                      XMLHttpRequest.prototype.send = function (b) {
                        this.addEventListener('loadend', () => { let t = ''; try { t = this.responseType === '' || this.responseType === 'text' ? this.responseText : ''; } catch (e) {}
                          rec(this.__m, this.__u, typeof b === 'string' ? b : '', this.status, t); });
                        return os.apply(this, arguments);
                      };
                    })();
                """.trimIndent(), null)
                // A logged-in panel page: clear the logged-out state and run a check, if logged
                // out before or the last check (or request for one) is over 5 minutes old.
                val sp = Prefs.sp(this@MainActivity)
                val now = System.currentTimeMillis()
                // The newer of the last check and the last request counts. Example: a check 4
                // minutes ago and a request 6 minutes ago give 4 minutes, so no new check; both
                // older than 5 minutes starts one.
                val sinceCheck = now - maxOf(sp.getLong(Prefs.LAST_CHECK, 0L), sp.getLong(Prefs.CHECK_ASKED_AT, 0L))
                // Only /panel/ URLs that Orders.isLogin does not flag count as logged in, so a
                // login page never clears LOGGED_OUT.
                if (url.contains("/panel/") && !Orders.isLogin(url) &&
                    (sinceCheck > 300_000L || sp.getBoolean(Prefs.LOGGED_OUT, false))
                ) {
                    // Stamping CHECK_ASKED_AT in the same edit keeps onPause and later page loads
                    // from asking again inside their windows; LOGIN_NOTIFIED_AT goes back to 0.
                    sp.edit().putBoolean(Prefs.LOGGED_OUT, false).putLong(Prefs.LOGIN_NOTIFIED_AT, 0).putLong(Prefs.CHECK_ASKED_AT, now).apply()
                    CheckWorker.now(this@MainActivity)
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView, p: Int) {
                progress.progress = p
                // INVISIBLE rather than GONE keeps the indicator's height, so the WebView does not
                // shift when loading ends.
                progress.visibility = if (p < 100) View.VISIBLE else View.INVISIBLE
            }
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // A chooser still pending is answered with null first, releasing the earlier
                // request before the new callback is kept.
                fileCallback?.onReceiveValue(null); fileCallback = cb
                // Returning false when the picker cannot start tells the WebView no chooser was
                // shown, and the dropped callback is not called.
                return try { pickFiles.launch(params.createIntent()); true }
                       catch (e: Exception) { fileCallback = null; false }
            }
        }
        // Downloads may be blob:/data: URLs, which DownloadManager can't fetch, and label /
        // invoice / manifest files may come with a .bin name — those are renamed to .pdf.
        web.addJavascriptInterface(FileBridge(), "MWFiles")
        // Example: "Order Label (1).bin" is cleaned to "Order_Label__1_.bin", then becomes
        // "Order_Label__1_.pdf" with type application/pdf because "Label" matches ignoring case.
        web.setDownloadListener { url, ua, cd, mime, _ ->
            var name = URLUtil.guessFileName(url, cd, mime).replace(Regex("[^A-Za-z0-9._-]"), "_")
            var m = mime
            // The keywords are searched in the name and the URL joined together, so a match in
            // either one triggers the rename.
            if (name.endsWith(".bin") && Regex("label|invoice|manifest", RegexOption.IGNORE_CASE).containsMatchIn(name + url)) {
                name = name.removeSuffix(".bin") + ".pdf"
                m = "application/pdf"
            }
            if (url.startsWith("blob:")) {
                // A blob URL only resolves inside the page, so read it there and hand the
                // bytes back through the bridge.
                web.evaluateJavascript(
                    "(async()=>{try{const b=await (await fetch('$url')).blob();const r=new FileReader();\n" +
                    "                       r.onload=()=>MWFiles.save(r.result.split(',')[1], b.type||'$m', '$name');r.readAsDataURL(b);}\n" +
                    "                       catch(e){MWFiles.failed(String(e));}})();", null)
            } else if (url.startsWith("data:")) {
                // The text after the first comma is passed to save, which decodes it as base64 and
                // applies the same PDF check.
                FileBridge().save(url.substringAfter(","), m, name)
            } else try {
                // Panel downloads need the session cookie, so forward it into the download request.
                val req = DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    .addRequestHeader("User-Agent", ua).setMimeType(m)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                // The destination file name is the cleaned and possibly renamed one, and the
                // system download notification appears once the download completes.
                getSystemService(DownloadManager::class.java).enqueue(req)
                toast("Downloading $name…")
            } catch (e: Exception) { toast("Download failed: ${e.message}") }
        }
    }

    /**
     * Uses LENGTH_LONG for every message; calls from bridge threads wrap it in runOnUiThread.
     */
    private fun toast(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    }

    /**
     * JS bridge ("MWFiles"): saves downloaded bytes to the cache and opens them, records the
     * panel's API calls for the debug screen, and reports failed downloads.
     */
    inner class FileBridge {
        /**
         * Bridge methods are called by page script on a WebView thread rather than the main
         * thread, which is why UI work here is posted with runOnUiThread.
         */
        @JavascriptInterface
        fun save(b64: String, rawMime: String, rawName: String) {
            // PDF bytes identify themselves; trust them over the given name and type.
            var mime = rawMime
            var name = rawName
            try {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                // Compares the first four bytes with the %PDF signature; the size test requires at
                // least five bytes.
                val isPdf = bytes.size > 4 && String(bytes, 0, 4, Charsets.US_ASCII) == "%PDF"
                // Example: "invoice.bin" with PDF bytes becomes "invoice.pdf". "report" becomes
                // "report.pdf", because substringBeforeLast returns the whole name when ".bin" is
                // absent.
                if (isPdf && !name.endsWith(".pdf")) name = name.substringBeforeLast(".bin") + ".pdf"
                if (isPdf) mime = "application/pdf"
                // Written to the cache, then shared through the app's FileProvider.
                val dir = File(cacheDir, "files")
                val f = File(dir, name)
                // Names that resolve outside the files directory, such as ones containing "../",
                // are rejected before anything is written.
                if (!f.canonicalPath.startsWith(dir.canonicalPath + File.separator))
                    throw IllegalArgumentException("Invalid file name")
                f.parentFile?.mkdirs()
                f.writeBytes(bytes)
                // The authority is the package name plus ".files", which has to match a
                // FileProvider declared for the app.
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", f)
                runOnUiThread {
                    // A blank type falls back to application/pdf, and the read grant lets the
                    // chosen viewer open the content URI.
                    try { startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime.ifBlank { "application/pdf" }).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), name)) }
                    catch (e: Exception) { toast("Saved $name but no app can open it") }
                }
            } catch (e: Exception) { runOnUiThread { toast("Couldn't save file: ${e.message}") } }
        }

        /** Records a panel API call (method, URL, status, body and response shape) in the
         *  debug log, keeping the last 25 entries. */
        @JavascriptInterface
        fun spy(method: String, url: String, body: String, code: Int) {
            // Learn the supplier from the orders call's request body.
            if (url.contains("/api/fulfillment/orders")) {
                try {
                    // The body arrives with the response shape appended after a "⇒" line, so only
                    // the text before it is parsed as request JSON; a body that is not JSON is
                    // ignored.
                    val sd = JSONObject(body.substringBefore("\n⇒")).optJSONObject("supplier_details")
                    if (sd != null) Web.learnSupplier(this@MainActivity, sd.optString("identifier"), sd.optString("id"), sd.optString("name"))
                } catch (_: Exception) {}
            }
            val sp = Prefs.sp(this@MainActivity)
            // Entries are stored separated by blank lines, so the string is split on them, the new
            // entry is appended, and only the newest 25 pieces are kept.
            val prev = sp.getString(Prefs.DEBUG_SPY, "")?.split("\n\n")?.filter { it.isNotBlank() } ?: emptyList()
            val entry = "$method $url → $code\n$body"
            sp.edit().putString(Prefs.DEBUG_SPY, (prev + entry).takeLast(25).joinToString("\n\n")).apply()
        }

        @JavascriptInterface
        fun failed(why: String) {
            // Toasts need the UI thread, and bridge calls arrive on a WebView thread.
            runOnUiThread { toast("Download failed: $why") }
        }
    }
}
