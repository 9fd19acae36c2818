/*
 * Robolectric tests that drive MainActivity through the helpers in Support.kt and assert what a
 * user would see. Each test starts the activity, usually through launch(), which presets the
 * prefs. It then works the toolbar popup menu, its dialogs, the shadowed WebView and its client,
 * download listener and JavaScript bridge. Results are read back from the shared prefs `sp`,
 * WorkManager, toasts and the intents the activity started. Prefs edits and clicks only take
 * effect after idle() runs the paused main looper, so most steps end with it.
 */
package com.telsarex.meeshowatch

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * No activity is launched here: Robolectric creates the application before the test. The two
     * channels and the unique work "check" must exist already, and that work must not be in a
     * finished state.
     */
    @Test fun appStartCreatesTheChannelsAndSchedulesTheCheck() {
        val channels = ctx.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("orders", "reminders"), channels.toSet())
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("check").get()
        assertEquals(1, work.size)
        assertFalse(work[0].state.isFinished)
    }

    @Test fun mainScreenShowsThePanelWithItsToolbar() {
        val a = launch()
        assertEquals("Meesho Seller Panel", toolbar(a).title)
        assertEquals("Checking orders…", toolbar(a).subtitle)
        // The first page loaded is Web.home, not the orders page that a toolbar tap opens later.
        assertEquals(Web.home(ctx), shadowOf(web(a)).lastLoadedUrl)
        // The helper also taps the trial item. The test only uses the popup it leaves behind,
        // whose last row must be About & updates.
        menu(a, "⭐ Free trial")
        val m = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals("About & updates", m.getItem(m.size() - 1).title)
    }

    @Test fun subtitleFollowsEachStateAsThePrefsChange() {
        val bar = toolbar(launch())
        // The subtitle is redrawn from a prefs change listener, so each edit is followed by
        // idle(). logged_out wins over everything else.
        sp.edit().putBoolean("logged_out", true).apply(); idle()
        assertEquals("Logged out — log in below", bar.subtitle)
        // With a recent last_check, a stored last_error is shown as "Check failed: " followed by
        // the error text.
        sp.edit().putBoolean("logged_out", false).putLong("last_check", System.currentTimeMillis())
            .putString("last_error", "timed out").apply(); idle()
        assertEquals("Check failed: timed out", bar.subtitle)
        sp.edit().remove("last_error").putInt("pending", 2).putInt("rts", 3).apply(); idle()
        // Only the prefix is compared, because the check time follows "checked ".
        assertTrue(bar.subtitle.toString().startsWith("Pending 2 · Ready 3 · checked "))
    }

    @Test fun offlineRetryBarTapBackAndNewIntents() {
        val a = launch(); val w = web(a); val sw = shadowOf(w)
        // An error on a subresource (not the main frame) leaves the page visible. Only a
        // main-frame error hides the WebView behind the retry bar.
        sw.webViewClient.onReceivedError(w, request(false), netError)
        assertEquals(View.VISIBLE, w.visibility)
        sw.webViewClient.onReceivedError(w, request(true), netError)
        assertEquals(View.GONE, w.visibility)
        // Retry shows the WebView again and reloads it exactly once.
        a.tap("Retry")
        assertEquals(View.VISIBLE, w.visibility)
        assertEquals(1, sw.reloadInvocations)

        // Tapping the toolbar itself jumps to the orders page.
        toolbar(a).performClick()
        assertEquals(Web.orders(ctx), sw.lastLoadedUrl)
        // When the WebView has history, Back goes back one page instead of leaving the activity.
        sw.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, sw.goBackInvocations)

        // Only the panel's own pages stay in the WebView with its bridge; other sites open outside.
        assertFalse(sw.webViewClient.shouldOverrideUrlLoading(w, request(true)))
        // A subframe load of another site is not overridden; only main-frame navigation to it
        // leaves the app.
        assertFalse(sw.webViewClient.shouldOverrideUrlLoading(w, request(false, "https://example.org/")))
        assertTrue(sw.webViewClient.shouldOverrideUrlLoading(w, request(true, "https://example.org/")))
        // The outside site is opened by an activity intent that carries the same URL as its data.
        assertEquals("https://example.org/", shadowOf(a).nextStartedActivity.dataString)

        // A separate controller is used so that newIntent can deliver intents to an activity that
        // is already running.
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        ctl.newIntent(Intent().putExtra(MainActivity.EXTRA_URL, "https://supplier.meesho.com/x"))
        assertEquals("https://supplier.meesho.com/x", shadowOf(web(ctl.get())).lastLoadedUrl)
        // The paywall extra brings up a dialog rather than loading a page. In this state its title
        // is Log in first.
        ctl.newIntent(Intent().putExtra(MainActivity.EXTRA_PAYWALL, true)); idle()
        assertEquals("Log in first", dialogTitle())
    }

    /**
     * POST_NOTIFICATIONS is denied so that the later launch has to ask for it.
     */
    @Test fun firstLaunchOpensTheGuidedSetupUntilItIsDone() {
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without the onboarded flag, MainActivity starts the guided setup.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        val setup = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        setup.tap("Done — open the panel")
        assertTrue(sp.getBoolean("onboarded", false))
        assertTrue(setup.isFinishing)

        // Once onboarded, the next launch asks for the denied notification permission through the
        // system permission request.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(next).nextStartedActivity.action)
        // Row 0 of the About dialog reopens the guided setup.
        menu(next, "About & updates"); choose(0)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
    }

    @Test fun menuItemsDoWhatTheySay() {
        val a = launch()
        // The getInt defaults differ from the expected values, so each assert fails if nothing was
        // written. Row 4 stores 0 hours, and row 7 of the hand-over list stores -1.
        menu(a, "Pending / Ready summary"); choose(4)
        assertEquals(0, sp.getInt("remind_hours", 1))
        menu(a, "Courier hand-over time"); choose(7)
        assertEquals(-1, sp.getInt("handover_hour", 15))
        menu(a, "Silent at night")
        menu(a, "GST return reminders")
        // Both toggles start on, and one tap each must store false. The default true makes a
        // missing key fail.
        assertFalse(sp.getBoolean("quiet_night", true) || sp.getBoolean("gst_on", true))
        menu(a, "Check orders now")
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("check_now").get().size)
        // While the app is not exempt from battery optimisation, the item opens the system
        // exemption request. Once it is exempt, the item only shows a toast.
        menu(a, "Background checks")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        menu(a, "Background checks")
        assertEquals("Already allowed", ShadowToast.getTextOfLatestToast())
        menu(a, "📦 Packing list")
        assertEquals(PackingActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        menu(a, "About & updates"); choose(2)
        assertEquals("https://seller-watch.example/meeshowatch/terms.html", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun downloadsSaveDataAndBlobFilesAndSendHttpsToDownloadManager() {
        val a = launch(); val w = shadowOf(web(a))
        val pdf = Base64.encodeToString("%PDF-1.4 label".toByteArray(), Base64.NO_WRAP)
        // A data: URL is decoded and written to cacheDir/files under a generated name with a .pdf
        // ending. It is then offered through a chooser whose wrapped intent holds the FileProvider
        // content URI.
        w.downloadListener.onDownloadStart("data:application/pdf;base64,$pdf", "UA", null, "application/pdf", 14)
        val view = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val name = view.data!!.lastPathSegment!!
        assertEquals("content://com.telsarex.meeshowatch.files/files/$name", view.dataString)
        assertTrue(name.endsWith(".pdf"))
        assertEquals("%PDF-1.4 label", File(a.cacheDir, "files/$name").readText())

        (w.getJavascriptInterface("MWFiles") as MainActivity.FileBridge).save(pdf, "application/pdf", "../x.pdf")
        // A name containing ../ is refused, and the reason is shown in the toast.
        assertEquals("Couldn't save file: Invalid file name", ShadowToast.getTextOfLatestToast())

        // A blob: URL can't be handed to DownloadManager. Instead, script run in the page reads
        // the blob and passes it back through MWFiles.save.
        w.downloadListener.onDownloadStart("blob:https://supplier.meesho.com/1", "UA", null, "application/pdf", 0)
        assertTrue(w.lastEvaluatedJavascript.contains("MWFiles.save("))

        CookieManager.getInstance().setCookie("https://supplier.meesho.com", "sid=42")
        // An https download goes to DownloadManager. The page's cookies are copied into the
        // request's Cookie header, and this octet-stream label is saved under a .pdf name.
        w.downloadListener.onDownloadStart("https://supplier.meesho.com/f/label_7.bin", "UA", null, "application/octet-stream", 9)
        assertEquals("Downloading label_7.pdf…", ShadowToast.getTextOfLatestToast())
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        val headers = shadowOf(dm.getRequest(dm.requestCount.toLong() - 1)).requestHeaders
        assertTrue(headers.any { it.first == "Cookie" && it.second.contains("sid=42") })
    }

    @Test fun pageSpyLearnsTheSupplierAndKeepsTheLast25CallsForDebugInfo() {
        val a = launch(); val w = web(a)
        // On a fulfillment page, the path segment after fulfillment is stored as sup_id. A script
        // that reports calls to MWFiles.spy is then injected.
        shadowOf(w).webViewClient.onPageFinished(w, "https://supplier.meesho.com/panel/v3/new/fulfillment/abc12/orders")
        assertEquals("abc12", sp.getString("sup_id", null))
        assertTrue(shadowOf(w).lastEvaluatedJavascript.contains("MWFiles.spy("))
        val spy = shadowOf(w).getJavascriptInterface("MWFiles") as MainActivity.FileBridge
        // supplier_details in the reported body overwrites all three supplier prefs, including the
        // sup_id learnt from the URL. The text after the JSON does not stop it from being read.
        spy.spy("POST", "https://supplier.meesho.com/api/fulfillment/orders",
            """{"supplier_details":{"identifier":"sup-9","id":"77","name":"Shop"}}""" + "\n⇒ {data}", 200)
        assertEquals(listOf("sup-9", "77", "Shop"), listOf("sup_ident", "sup_id", "sup_name").map { sp.getString(it, null) })
        // Together with the POST above, 31 calls are logged. Only the last 25 are kept, separated
        // by blank lines, each starting "METHOD URL → code".
        repeat(30) { spy.spy("GET", "https://supplier.meesho.com/api/orders/$it", "", 200) }
        val log = sp.getString("debug_spy", "")!!.split("\n\n")
        assertEquals(25, log.size)
        assertEquals("GET https://supplier.meesho.com/api/orders/29 → 200", log.last().trim())

        menu(a, "About & updates"); choose(5)
        // Row 5 shows the debug info. Its positive button copies the supplier ident and the log to
        // the clipboard, and its neutral button removes debug_spy.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("sup-9") && clip.contains("api/orders/29"))
        menu(a, "About & updates"); choose(5)
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()
        assertEquals(null, sp.getString("debug_spy", null))
    }
}
