/*
 * Runs Fetcher.run against a Robolectric WebView and plays the page's part by hand. The helper
 * loads a URL, fires onPageFinished, advances the main looper, and then calls the MWCheck
 * interface's onResult with a given reply, as the page script would. The tests check four cases: a
 * reply with both buckets gives an Ok outcome and stores the supplier; the login page gives
 * LoggedOut; a missing identity gives a setup failure; and the CheckWorker still returns success
 * after a page that never loads.
 */
package com.telsarex.meeshowatch

import android.os.Looper
import android.webkit.WebView
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckTest {
    private val panel = "https://supplier.meesho.com/panel/v3/new/fulfillment/77/orders/pending"

    /**
     * Builds one bucket in the reply's shape: code 200 and a body whose data.subOrders lists the
     * sub_order_num values.
     */
    private fun bucket(vararg ids: String) = JSONObject().put("code", 200).put("body",
        JSONObject().put("data", JSONObject().put("subOrders", JSONArray(ids.map { JSONObject().put("sub_order_num", it) }))))

    /** One check through Fetcher.run, playing the page: it lands on [url]; the fetch script answers [reply]. */
    private fun check(url: String, reply: JSONObject? = null): Outcome? {
        val web = WebView(ctx)
        var out: Outcome? = null
        // Starts the run on the main scope, and idle lets it reach the point where it waits for
        // the page.
        MainScope().launch { out = Fetcher.run(web, ctx) }
        idle()
        web.loadUrl(url)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        // Advances the main looper clock by six seconds, so timed steps in Fetcher.run up to that
        // long can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        if (reply != null) {
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("'/api/fulfillment/orders'"))
            val page = shadowOf(web).getJavascriptInterface("MWCheck")
            // Calls onResult by reflection, because the registered object has no known type here;
            // the reply's href is set to the loaded URL.
            page.javaClass.getMethod("onResult", String::class.java).invoke(page, reply.put("href", url).toString())
            idle()
        }
        return out
    }

    @Test fun checkFetchesBothBucketsAndLearnsTheSupplier() {
        sp.edit().putString("sup_ident", "sup-9").apply()
        val out = check(panel, JSONObject().put("1", bucket("P1")).put("3", bucket("R1", "R2"))
            .put("supplier", JSONObject().put("ident", "sup-9").put("id", "77").put("name", "Shop"))) as Outcome.Ok
        assertEquals(1 to 2, out.pending.count to out.rts.count)
        assertEquals(listOf("77", "Shop"), listOf(sp.getString("sup_id", null), sp.getString("sup_name", null)))
        assertTrue(sp.getString("debug_check", "")!!.contains("found 2 orders"))
        // Once id 77 is learned, Web.orders builds the same URL the page loaded.
        assertEquals(panel, Web.orders(ctx))
    }

    @Test fun loginPageMeansLoggedOutAndNoIdentityMeansUnfinishedSetup() {
        assertEquals(Outcome.LoggedOut, check("https://supplier.meesho.com/panel/v3/new/root/login"))
        // A panel page with no stored sup_ident ends as a setup failure instead of a fetch.
        assertEquals(Outcome.Failed("open the app once to finish setup"), check(panel))
    }

    @Test fun workerRunEndsInSuccessAfterAPageThatNeverLoads() {
        // No page ever finishes loading, so the loop waits up to 30 s of real time and advances
        // the looper 10 s per step until the work completes. The worker must still succeed, record
        // "timed out" and set last_check.
        val work = TestListenableWorkerBuilder<CheckWorker>(ctx).build().startWork()
        val end = System.currentTimeMillis() + 30_000
        while (!work.isDone && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        }
        assertEquals(ListenableWorker.Result.success(), work.get())
        assertEquals("timed out", sp.getString("last_error", null))
        assertTrue(sp.getLong("last_check", 0) > 0)
    }
}
